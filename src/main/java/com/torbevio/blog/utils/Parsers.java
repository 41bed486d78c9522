/*
 * Turns an Atom XML stream into one AtomPost by walking pull-parser events. Text right after a
 * content or summary start tag becomes the post content, and the term attribute of category tags
 * is gathered into a label list. XML and read errors are printed and the post built so far is
 * returned.
 */
package com.torbevio.blog.utils;

import com.torbevio.blog.bo.AtomPost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parsers {

	/**
	 * Reads the stream as UTF-8 to its end. Errors are caught here, so a caller gets a partly
	 * filled post rather than an exception.
	 */
	public static AtomPost atomParser(InputStream content) {
		AtomPost post = new AtomPost();
		try {
			// create a new XmlPullParserFactory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Using the factory create a new parser and set the input to the
			// content::
			XmlPullParser parser;
			parser = factory.newPullParser();
			parser.setInput(content, "UTF-8");
			// request the event type
			int eventType = parser.getEventType();
			// 1 marks that the next text event belongs to a content or summary element; any text
			// event resets it to 0, so only the first text chunk after that start tag is taken.
			int whichTag = 0;
			ArrayList<String> categories = new ArrayList<String>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_TAG:
					if (parser.getName().equals("content")
							|| parser.getName().equals("summary")) {
						whichTag = 1;
					}
					// Only the first attribute named term is kept per category tag; a category
					// without one adds nothing.
					if (parser.getName().equals("category")) {
						int num = parser.getAttributeCount();
						for (int i = 0; i < num; i++) {
							if (parser.getAttributeName(i).equals("term")) {
								String label = parser.getAttributeValue(i);
								categories.add(label);
								break;
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (whichTag == 1) {
						post.setContent(parser.getText());
					}
					whichTag = 0;
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equals("content")
							|| parser.getName().equals("summary")) {
						// Hands over the labels gathered up to this end tag, passing the same list
						// object that later category tags keep adding to.
						post.setLabels(categories);
					}
					break;
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return post;
	}

}
