/*
 * Stores one BillingItem as a JSON object in row 1 of the billing table and rebuilds it by
 * reflection over the class's public fields. saveBilling writes each non-static public field under
 * its own name; getBilling copies back each such field whose name is present, using getInt for int
 * fields and getString for all others. open must run before either call.
 */
package com.brineto.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brineto.dental.items.BillingItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * The one stored billing record: BillingItem's public fields (String or int) kept as JSON text.
 */
public class BillingDB {
	private static final String LOG_TAG = BillingDB.class.getSimpleName();
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public BillingDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** The stored record, or null when none was saved. */
	public BillingItem getBilling() {
		Cursor c = db.rawQuery("SELECT data FROM billing WHERE _id = 1", null);
		String data = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (data == null) {
			return null;
		}
		BillingItem item = new BillingItem();
		try {
			JSONObject json = new JSONObject(data);
			for (Field field : BillingItem.class.getFields()) {
				// Skipping absent keys leaves those fields at the values new BillingItem() gave
				// them, so JSON lacking a field still loads.
				if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
					continue;
				}
				if (field.getType() == int.class) {
					field.setInt(item, json.getInt(field.getName()));
				} else {
					field.set(item, json.getString(field.getName()));
				}
			}
		} catch (Exception ex) {
			// A failure partway keeps the fields copied so far, and the partial item is returned
			// rather than null.
			Log.d(LOG_TAG, "Could not read billing: " + ex.getMessage());
		}
		return item;
	}

	public void saveBilling(BillingItem item) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : BillingItem.class.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					// With org.json, putting a null value removes the key, so a null field is not
					// saved and reads back at its default.
					json.put(field.getName(), field.get(item));
				}
			}
		} catch (Exception ex) {
			Log.d(LOG_TAG, "Could not write billing: " + ex.getMessage());
		}
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("data", json.toString());
		// CONFLICT_REPLACE on the fixed _id 1 overwrites the earlier record, so this method never
		// adds a second row.
		db.insertWithOnConflict("billing", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
