package com.brineto.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's one SQLite database. Every ...DB class opens it through its own instance of this
 * helper. On creation it holds the main account and an empty client row, so the main screen can
 * open before the first sync.
 */
public class DentalDatabase extends SQLiteOpenHelper {
	private static final String LOG_TAG = DentalDatabase.class.getSimpleName();
	public static final String DATABASE_NAME = "dental.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] SCHEMA = {
		// The main account is the row with the lowest _id (the one created here)
		"CREATE TABLE IF NOT EXISTS accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT,"
				+ " phone TEXT, account_key TEXT, agreement INTEGER, location_selected INTEGER, age_type INTEGER,"
				+ " location_id INTEGER, first_name TEXT, last_name TEXT, device_token TEXT, external_id INTEGER,"
				+ " push_quickfill INTEGER, push_specials INTEGER)",
		// is_current = 1 marks the practice the app shows; other rows come from a "select" reply
		"CREATE TABLE IF NOT EXISTS clients (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_current INTEGER,"
				+ " client_id INTEGER, name TEXT, company_name TEXT, display_name TEXT, address TEXT, city TEXT,"
				+ " state TEXT, zip TEXT, website TEXT, hours TEXT, support_phone TEXT, support_email TEXT,"
				+ " appointment_email TEXT, type_id INTEGER, quick_pay INTEGER, pay_plan INTEGER, home_ext TEXT)",
		"CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, location_id INTEGER,"
				+ " name TEXT, address TEXT, city TEXT, state TEXT, zip TEXT)",
		"CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " name TEXT, title TEXT, email TEXT, phone TEXT, content TEXT)",
		// type: special, doctor, education, social, facebook or links (links also carry menu_id)
		"CREATE TABLE IF NOT EXISTS specials (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
				+ " special_id INTEGER, menu_id INTEGER, title TEXT, content TEXT, priority INTEGER)",
		"CREATE TABLE IF NOT EXISTS menu (_id INTEGER PRIMARY KEY AUTOINCREMENT, menu_id INTEGER, name TEXT,"
				+ " value TEXT, quick_access INTEGER, quick_title TEXT, content TEXT)",
		"CREATE TABLE IF NOT EXISTS feedback (_id INTEGER PRIMARY KEY AUTOINCREMENT, feedback_id INTEGER,"
				+ " question TEXT, type TEXT, priority INTEGER, response TEXT NOT NULL DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, name TEXT,"
				+ " source TEXT, package TEXT, package_url TEXT, completed INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS content (content_key TEXT PRIMARY KEY, content TEXT)",
		"CREATE TABLE IF NOT EXISTS pain_types (_id INTEGER PRIMARY KEY AUTOINCREMENT, pain_type_id INTEGER,"
				+ " name TEXT, value TEXT)",
		"CREATE TABLE IF NOT EXISTS treatments (_id INTEGER PRIMARY KEY AUTOINCREMENT, treatment_id INTEGER,"
				+ " name TEXT, description TEXT, data TEXT)",
		// type: emails, note_types or treatment_notes; data is the item's JSON text
		"CREATE TABLE IF NOT EXISTS list_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, data TEXT)",
		"CREATE TABLE IF NOT EXISTS teeth (_id INTEGER PRIMARY KEY AUTOINCREMENT, tooth TEXT)",
		"CREATE TABLE IF NOT EXISTS versions (name TEXT PRIMARY KEY, value TEXT)",
		"CREATE TABLE IF NOT EXISTS settings (name TEXT PRIMARY KEY, value INTEGER)",
		// push_type: 1 = push special, 0 = quick fill; post_time in epoch milliseconds
		"CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER,"
				+ " push_type INTEGER, message TEXT, post_time INTEGER)",
		// one row (_id 1) holding the BillingItem's fields as JSON text
		"CREATE TABLE IF NOT EXISTS billing (_id INTEGER PRIMARY KEY, data TEXT)",
		"CREATE TABLE IF NOT EXISTS aligners (_id INTEGER PRIMARY KEY AUTOINCREMENT, aligner_id INTEGER,"
				+ " current_aligner INTEGER, total_aligners INTEGER, next_change INTEGER)"
	};

	public DentalDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "Creating database");
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		if (count(db, "accounts") == 0) {
			ContentValues account = new ContentValues();
			account.put("name", "");
			account.put("email", "");
			account.put("phone", "");
			account.put("account_key", "#");
			account.put("agreement", 0);
			account.put("location_selected", 0);
			account.put("age_type", 1);
			account.put("location_id", 0);
			account.put("first_name", "");
			account.put("last_name", "");
			account.put("device_token", "");
			account.put("external_id", 0);
			account.put("push_quickfill", 1);
			account.put("push_specials", 1);
			db.insert("accounts", null, account);
		}
		if (count(db, "clients") == 0) {
			ContentValues client = new ContentValues();
			client.put("is_current", 1);
			client.put("client_id", 0);
			for (String column : new String[] {"name", "company_name", "display_name", "address", "city", "state",
					"zip", "website", "hours", "support_phone", "support_email", "appointment_email", "home_ext"}) {
				client.put(column, "");
			}
			client.put("type_id", 1);
			client.put("quick_pay", 0);
			client.put("pay_plan", 0);
			db.insert("clients", null, client);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	static int count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** The text in the named column, "" for NULL. */
	static String text(Cursor c, String column) {
		String value = c.getString(c.getColumnIndexOrThrow(column));
		return value == null ? "" : value;
	}

	static int integer(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}
}
