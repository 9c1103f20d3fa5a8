package com.brineto.dental.items;

import java.util.ArrayList;

/**
 * One main menu row: at most two menu items, left then right.
 */
public class MenuItemCollection {
	private ArrayList<MenuItem> items;

	public MenuItemCollection(ArrayList<MenuItem> items) {
		this.items = items;
	}

	public ArrayList<MenuItem> getItems() { return items; }
}
