/*
 * Reads the current practice, its locations and the named version strings from the shared
 * database, mapping columns by name through DentalDatabase's text and integer helpers. Each query
 * goes through rawQuery and a private mapper that walks and closes the cursor, so callers get
 * items or lists and never a cursor. open must be called before any read.
 */
package com.brineto.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.ClientItem;
import com.brineto.dental.items.LocationItem;
import com.brineto.dental.items.VersionItem;

import java.util.ArrayList;

/**
 * The current practice (client), its locations and the stored data versions.
 */
public class ClientDB {
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public ClientDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** The current practice; the database always holds one. */
	public ClientItem getClient() {
		// Sorting is_current descending puts a row flagged 1 ahead of rows with 0, and a NULL flag
		// sorts last; rows with equal flags fall back to the lowest _id.
		Cursor c = db.rawQuery("SELECT * FROM clients ORDER BY is_current DESC, _id LIMIT 1", null);
		ClientItem item = null;
		// item stays null only when the clients table is empty.
		if (c.moveToFirst()) {
			item = new ClientItem(integer(c, "client_id"), text(c, "name"), text(c, "company_name"),
					text(c, "display_name"), text(c, "address"), text(c, "city"), text(c, "state"), text(c, "zip"),
					text(c, "website"), text(c, "hours"), text(c, "support_phone"), text(c, "support_email"),
					text(c, "appointment_email"), integer(c, "type_id"), integer(c, "quick_pay"),
					integer(c, "pay_plan"), text(c, "home_ext"));
		}
		c.close();
		return item;
	}

	/** The locations in the order the server sent them. */
	public ArrayList<LocationItem> getLocations() {
		return locations(db.rawQuery("SELECT * FROM locations ORDER BY _id", null));
	}

	/** The location with this id, or null. */
	public LocationItem getLocation(int locationID) {
		ArrayList<LocationItem> list = locations(db.rawQuery("SELECT * FROM locations WHERE location_id = ?",
				new String[] {String.valueOf(locationID)}));
		// With several rows sharing a location_id, the first row the cursor returns is used.
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<VersionItem> getVersions() {
		// Sorted by name, not by the order rows were stored.
		return versions(db.rawQuery("SELECT * FROM versions ORDER BY name", null));
	}

	/** The version stored under this name; an empty value when there is none, so it is sent again. */
	public VersionItem getVersion(String name) {
		ArrayList<VersionItem> list = versions(db.rawQuery("SELECT * FROM versions WHERE name = ?",
				new String[] {name}));
		return list.isEmpty() ? new VersionItem(name, "") : list.get(0);
	}

	private ArrayList<LocationItem> locations(Cursor c) {
		ArrayList<LocationItem> list = new ArrayList<LocationItem>();
		while (c.moveToNext()) {
			// location_id from the stored data, not the local _id, becomes the item's id.
			list.add(new LocationItem(integer(c, "location_id"), text(c, "name"), text(c, "address"),
					text(c, "city"), text(c, "state"), text(c, "zip")));
		}
		c.close();
		return list;
	}

	private ArrayList<VersionItem> versions(Cursor c) {
		ArrayList<VersionItem> list = new ArrayList<VersionItem>();
		while (c.moveToNext()) {
			list.add(new VersionItem(text(c, "name"), text(c, "value")));
		}
		c.close();
		return list;
	}
}
