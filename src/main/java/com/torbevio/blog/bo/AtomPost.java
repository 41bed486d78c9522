package com.torbevio.blog.bo;

import java.util.ArrayList;

/**
 * The parts of one Atom entry that Reader shows: its html content and its labels.
 */
public class AtomPost {
	private String content;
	private ArrayList<String> labels;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<String> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<String> labels) {
		this.labels = labels;
	}
}
