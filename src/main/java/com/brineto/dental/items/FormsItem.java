package com.brineto.dental.items;

/**
 * One downloadable form package. source is "<package>.zip"; completed is 0 or 1.
 */
public class FormsItem {
	public int formID;
	public String name;
	public String source;
	public int completed;

	public FormsItem(int formID, String name, String source, int completed) {
		this.formID = formID;
		this.name = name;
		this.source = source;
		this.completed = completed;
	}
}
