/*
 * Reads rows of the aligners table into AlignerItem objects through a DentalDatabase helper; open
 * must be called before either select, and both selects share query, which walks and closes the
 * cursor.
 */
package com.brineto.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static com.brineto.dental.data.DentalDatabase.integer;

import com.brineto.dental.items.AlignerItem;

import java.util.ArrayList;

/**
 * The clear-aligner treatments the user tracks.
 */
public class AlignerDB {
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public AlignerDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** The aligner with this id, or null. */
	public AlignerItem selectAlignerWithID(int alignerID) {
		ArrayList<AlignerItem> list = query("SELECT * FROM aligners WHERE aligner_id = ?",
				new String[] {String.valueOf(alignerID)});
		// With several rows sharing an aligner_id, the first row the cursor returns is used.
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<AlignerItem> selectAllAligners() {
		return query("SELECT * FROM aligners ORDER BY _id", null);
	}

	private ArrayList<AlignerItem> query(String sql, String[] args) {
		ArrayList<AlignerItem> list = new ArrayList<AlignerItem>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			// next_change is read with getLong because an int read would cut off values beyond the
			// int range; aligner_id, not the local _id, becomes the item's id.
			list.add(new AlignerItem(integer(c, "aligner_id"), integer(c, "current_aligner"),
					integer(c, "total_aligners"), c.getLong(c.getColumnIndexOrThrow("next_change"))));
		}
		c.close();
		return list;
	}
}
