/*
 * Opens the shared DentalDatabase helper for the teeth picked on the pain screens; open must run
 * before clearTeeth.
 */
package com.brineto.dental.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The teeth picked on the pain screens.
 */
public class PainDB {
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public PainDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Deletes every row of "teeth", leaving the table empty.
	 */
	public void clearTeeth() {
		db.delete("teeth", null, null);
	}
}
