/*
 * Loads every contacts row, in insertion order of _id, into ContactItem objects through a
 * DentalDatabase helper that open must have opened first; NULL text columns arrive as empty
 * strings.
 */
package com.brineto.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.ContactItem;

import java.util.ArrayList;

/**
 * The practice's contact people, in the order sent.
 */
public class ContactDB {
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public ContactDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public ArrayList<ContactItem> getContacts() {
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
		Cursor c = db.rawQuery("SELECT * FROM contacts ORDER BY _id", null);
		while (c.moveToNext()) {
			// contact_id, not the local _id, becomes the item's id; the cursor is closed only
			// after the whole list is built.
			contacts.add(new ContactItem(integer(c, "contact_id"), text(c, "name"), text(c, "title"),
					text(c, "email"), text(c, "phone"), text(c, "content")));
		}
		c.close();
		return contacts;
	}
}
