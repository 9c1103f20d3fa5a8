package com.brineto.dental.items;

/**
 * One entry of the specials, doctor, education, social or links lists. For links the content is
 * the URL.
 */
public class SpecialItem {
	private int specialID;
	private String title;
	private String content;

	public SpecialItem(int specialID, String title, String content) {
		this.specialID = specialID;
		this.title = title;
		this.content = content;
	}

	public int getSpecialID() { return specialID; }
	public String getTitle() { return title; }
	public String getContent() { return content; }
}
