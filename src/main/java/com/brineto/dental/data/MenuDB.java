package com.brineto.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.MenuItem;
import com.brineto.dental.items.MenuItemCollection;

import java.util.ArrayList;

/**
 * The main menu as the server sent it.
 */
public class MenuDB {
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public MenuDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** The menu items in the order sent, leaving out those whose value is in excluded. */
	public ArrayList<MenuItem> getMenuItemsWithOptions(ArrayList<String> excluded) {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		Cursor c = db.rawQuery("SELECT * FROM menu ORDER BY _id", null);
		while (c.moveToNext()) {
			MenuItem item = new MenuItem(integer(c, "menu_id"), text(c, "name"), text(c, "value"),
					integer(c, "quick_access"), text(c, "quick_title"), text(c, "content"));
			if (!excluded.contains(item.getValue())) {
				items.add(item);
			}
		}
		c.close();
		return items;
	}

	/** The same items as rows of two (the last row may hold one). */
	public ArrayList<MenuItemCollection> getOrthoMenuItemsWithOptions(ArrayList<String> excluded) {
		ArrayList<MenuItem> items = getMenuItemsWithOptions(excluded);
		ArrayList<MenuItemCollection> rows = new ArrayList<MenuItemCollection>();
		for (int i = 0; i < items.size(); i += 2) {
			rows.add(new MenuItemCollection(new ArrayList<MenuItem>(items.subList(i, Math.min(i + 2, items.size())))));
		}
		return rows;
	}
}
