/*
 * Holds one main menu entry as an immutable value: the constructor stores all six fields without
 * checks and each getter only returns its field.
 */
package com.brineto.dental.items;

/**
 * One main menu entry. The value names the feature it opens (e.g. "map", "links").
 */
public class MenuItem {
	private int menuID;
	private String name;
	private String value;
	/**
	 * An int rather than a boolean; this class gives its values no meaning of its own.
	 */
	private int quickAccess;
	private String quickTitle;
	private String content;

	public MenuItem(int menuID, String name, String value, int quickAccess, String quickTitle, String content) {
		this.menuID = menuID;
		this.name = name;
		this.value = value;
		this.quickAccess = quickAccess;
		this.quickTitle = quickTitle;
		this.content = content;
	}

	public int getMenuID() { return menuID; }
	public String getName() { return name; }
	public String getValue() { return value; }
	public int getQuickAccess() { return quickAccess; }
	public String getQuickTitle() { return quickTitle; }
	public String getContent() { return content; }
}
