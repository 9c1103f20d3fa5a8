/*
 * Wraps several small tables of the shared database: settings and content as name-keyed lookups,
 * specials as typed lists, treatments for a count, and messages holding push specials and quick
 * fills told apart by push_type. The public message methods pass a fixed type to the private
 * updateOrAdd and delete, so calls for one type never touch the other's rows. Reads map cursor
 * columns by name, and open must run before any call.
 */
package com.brineto.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.MessageItem;
import com.brineto.dental.items.SpecialItem;

import java.util.ArrayList;

/**
 * Int settings, server content texts, push messages (push specials and quick fills) and the
 * special/doctor/education/social/links lists that UpdateDB stores.
 */
public class InfoDB {
	private static final String LOG_TAG = InfoDB.class.getSimpleName();
	/**
	 * Values stored in messages.push_type; each message write and delete in this class is filtered
	 * by one of them.
	 */
	private static final int PUSH_SPECIAL = 1;
	private static final int QUICK_FILL = 0;
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public InfoDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** The setting's value, 0 when it was never set. */
	public int getSetting(String name) {
		Cursor c = db.rawQuery("SELECT value FROM settings WHERE name = ?", new String[] {name});
		// A name with no row reads as 0.
		int value = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return value;
	}

	public void setSetting(String name, int value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// CONFLICT_REPLACE on the name primary key makes this an upsert: a second call with the
		// same name overwrites the value.
		db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The content text the server sent for this key in ContentList, or null. */
	public String getContent(String key) {
		Cursor c = db.rawQuery("SELECT content FROM content WHERE content_key = ?", new String[] {key});
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return content;
	}

	/** How many entries the list ("special", "doctor", "education", "social", ...) holds. */
	public int countSpecials(String table) {
		return count("SELECT COUNT(*) FROM specials WHERE type = ?", table);
	}

	/** Treatments that have a description. */
	public int countTreatmentDescriptions() {
		// Rows whose description is NULL are not counted either, since NULL <> '' is not true in
		// SQL.
		return count("SELECT COUNT(*) FROM treatments WHERE description <> ?", "");
	}

	/** The list's entries by priority, or in the order sent. */
	public ArrayList<SpecialItem> getSpecials(String table, boolean orderByPriority) {
		// Only the fixed ORDER BY text is concatenated; the type is bound as an argument.
		return specials("SELECT * FROM specials WHERE type = ? ORDER BY "
				+ (orderByPriority ? "priority, _id" : "_id"), table);
	}

	/** The links of one menu item, by priority. */
	public ArrayList<SpecialItem> getLinks(int menuID) {
		return specials("SELECT * FROM specials WHERE type = 'links' AND menu_id = ? ORDER BY priority, _id",
				String.valueOf(menuID));
	}

	/** Push specials and quick fills, newest first. */
	public ArrayList<MessageItem> getPushMessages() {
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		// _id DESC breaks ties between equal post_time values, putting the later insert first.
		Cursor c = db.rawQuery("SELECT * FROM messages ORDER BY post_time DESC, _id DESC", null);
		while (c.moveToNext()) {
			list.add(new MessageItem(integer(c, "message_id"), integer(c, "push_type"), text(c, "message"),
					c.getLong(c.getColumnIndexOrThrow("post_time"))));
		}
		c.close();
		return list;
	}

	public void updateOrAddPushMessage(int id, String message, long postTime) {
		updateOrAdd(id, PUSH_SPECIAL, message, postTime);
	}

	public void updateOrAddQuickFill(int id, String message, long postTime) {
		updateOrAdd(id, QUICK_FILL, message, postTime);
	}

	public void deletePushSpecial(int messageID) {
		delete("message_id = ?", PUSH_SPECIAL, messageID);
	}

	public void deleteQuickFill(int messageID) {
		delete("message_id = ?", QUICK_FILL, messageID);
	}

	/** Deletes push specials posted before the cutoff (epoch milliseconds). */
	public void deleteOldPush(long cutoff) {
		// With a cutoff of 1000, a push special posted at 999 is deleted and one at 1000 is kept;
		// quick fills are left alone.
		delete("post_time < ?", PUSH_SPECIAL, cutoff);
	}

	public void deleteOldQuickfill(long cutoff) {
		delete("post_time < ?", QUICK_FILL, cutoff);
	}

	private void updateOrAdd(int id, int type, String message, long postTime) {
		Log.d(LOG_TAG, "Storing message " + id + " of type " + type);
		db.beginTransaction();
		try {
			// Deleting any row with the same id and type before inserting keeps one row per id and
			// type; the delete and insert commit together, and endTransaction in finally rolls
			// both back if an exception escapes before setTransactionSuccessful.
			delete("message_id = ?", type, id);
			ContentValues values = new ContentValues();
			values.put("message_id", id);
			values.put("push_type", type);
			values.put("message", message);
			values.put("post_time", postTime);
			db.insert("messages", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void delete(String where, int type, long value) {
		// The where fragment is always a fixed string from this class, both values are bound as
		// strings, and push_type is always part of the filter.
		db.delete("messages", "push_type = ? AND " + where,
				new String[] {String.valueOf(type), String.valueOf(value)});
	}

	private int count(String sql, String arg) {
		Cursor c = db.rawQuery(sql, new String[] {arg});
		int count = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return count;
	}

	private ArrayList<SpecialItem> specials(String sql, String arg) {
		ArrayList<SpecialItem> list = new ArrayList<SpecialItem>();
		Cursor c = db.rawQuery(sql, new String[] {arg});
		while (c.moveToNext()) {
			// Only special_id, title and content are read; type, menu_id and priority serve the
			// queries alone.
			list.add(new SpecialItem(integer(c, "special_id"), text(c, "title"), text(c, "content")));
		}
		c.close();
		return list;
	}
}
