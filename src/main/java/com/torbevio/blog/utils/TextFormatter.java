/*
 * Applies and removes bold, italic, underline, link and color spans on a Spannable. Each applied
 * span is kept in a per-style map under a range key from getKey, which is the same whichever way
 * round the bounds are given. normalText takes off the spans stored under one range key, and
 * cancelAllTextFormatting takes off every recorded span. The maps hold spans from every call on
 * this instance, whatever Spannable they were set on.
 */
package com.torbevio.blog.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.HashMap;
import java.util.Iterator;

public class TextFormatter {
	/**
	 * All formatting will be managed from here. All records for applied
	 * formatting will be maintained here.
	 */

	HashMap<String, StyleSpan> boldMap = new HashMap<String, StyleSpan>();
	HashMap<String, StyleSpan> italicMap = new HashMap<String, StyleSpan>();
	HashMap<String, ForegroundColorSpan> colorMap = new HashMap<String, ForegroundColorSpan>();
	HashMap<String, UnderlineSpan> underlineMap = new HashMap<String, UnderlineSpan>();
	/**
	 * A second span of the same style over the same range replaces the map entry, so the earlier
	 * span stays on the text but can no longer be found here.
	 */
	HashMap<String, URLSpan> hyperlinkMap = new HashMap<String, URLSpan>();

	/**
	 * Null text or equal bounds do nothing. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either
	 * edge from taking the style. Example: start 5, end 2 sets the span on 2..5 under key 2$5.
	 */
	public void boldText(Spannable str, int start, int end) {
		if (str == null || start == end)
			return;
		StyleSpan span = new StyleSpan(Typeface.BOLD);
		if (start < end) {
			str.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			str.setSpan(span, end, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String key = getKey(start, end);
		boldMap.put(key, span);
	}

	public void italicText(Spannable str, int start, int end) {
		if (str == null || start == end)
			return;
		StyleSpan span = new StyleSpan(Typeface.ITALIC);
		if (start < end) {
			str.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			str.setSpan(span, end, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String key = getKey(start, end);
		italicMap.put(key, span);
	}

	public void underlineText(Spannable str, int start, int end) {
		if (str == null || start == end)
			return;
		UnderlineSpan span = new UnderlineSpan();
		if (start < end) {
			str.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			str.setSpan(span, end, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String key = getKey(start, end);
		underlineMap.put(key, span);
	}

	public void hyperlinkText(Spannable str, int start, int end, String url) {
		if (str == null || start == end)
			return;
		URLSpan span = new URLSpan(url);
		if (start < end) {
			str.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			str.setSpan(span, end, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String key = getKey(start, end);
		hyperlinkMap.put(key, span);
	}

	public void changeTextColor(Spannable str, int start, int end, int color) {
		if (str == null || start == end)
			return;
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		if (start < end) {
			str.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			str.setSpan(span, end, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String key = getKey(start, end);
		colorMap.put(key, span);
	}

	/**
	 * Matches only the exact range, so 2,5 or 5,2 removes spans set on 2..5 but not on 2..4 or
	 * 0..10. Equal bounds are not rejected, but no such key is ever stored, so nothing is removed.
	 */
	public void normalText(Spannable str, int start, int end) {
		if (str == null)
			return;
		String key = getKey(start, end);

		if (boldMap.containsKey(key)) {
			str.removeSpan(boldMap.get(key));
			boldMap.remove(key);
		}
		if (italicMap.containsKey(key)) {
			str.removeSpan(italicMap.get(key));
			italicMap.remove(key);
		}
		if (colorMap.containsKey(key)) {
			str.removeSpan(colorMap.get(key));
			colorMap.remove(key);
		}
		if (underlineMap.containsKey(key)) {
			str.removeSpan(underlineMap.get(key));
			underlineMap.remove(key);
		}
		if (hyperlinkMap.containsKey(key)) {
			str.removeSpan(hyperlinkMap.get(key));
			hyperlinkMap.remove(key);
		}

	}

	/**
	 * Removes each recorded span from str but leaves the maps filled, so a later normalText on the
	 * same range still finds the entry.
	 */
	public void cancelAllTextFormatting(Spannable str) {
		if (str == null)
			return;
		
		Iterator<String> iterate = boldMap.keySet().iterator();
		while (iterate.hasNext()) {
			str.removeSpan(boldMap.get(iterate.next()));
		}
		
		iterate = italicMap.keySet().iterator();
		while (iterate.hasNext()) {
			str.removeSpan(italicMap.get(iterate.next()));
		}
		
		iterate = colorMap.keySet().iterator();
		while (iterate.hasNext()) {
			str.removeSpan(colorMap.get(iterate.next()));
		}
		iterate = underlineMap.keySet().iterator();
		while (iterate.hasNext()) {
			str.removeSpan(underlineMap.get(iterate.next()));
		}

		iterate = hyperlinkMap.keySet().iterator();
		while (iterate.hasNext()) {
			str.removeSpan(hyperlinkMap.get(iterate.next()));
		}
	}

	private String getKey(int start, int end) {

		// Smaller bound first with a dollar-sign separator: (7, 3) and (3, 7) both give 3$7.
		return (start < end) ? (start + "$" + end) : (end + "$" + start);
	}
}
