/*
 * Reads and writes the accounts table through a DentalDatabase helper, turning each row into an
 * AccountItem. open must run before any query, since db stays null until then, and close releases
 * the helper's connection. Every read goes through first or read, which map columns by name with
 * the shared integer and text helpers, so NULL text comes back as an empty string. The main
 * account is the lowest _id: reads find it with ORDER BY _id LIMIT 1, while updateLocationID and
 * deleteMember locate it with a MIN(_id) subquery.
 */
package com.brineto.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.AccountItem;

import java.util.ArrayList;

/**
 * The accounts. The main account is the row with the lowest id (created with the database);
 * every other row is a family member.
 */
public class AccountDB {
	private static final String LOG_TAG = AccountDB.class.getSimpleName();
	/**
	 * Picks the same row as the MIN(_id) subqueries below; on an empty table the query yields no
	 * row and getAccount() returns null.
	 */
	private static final String MAIN = "SELECT * FROM accounts ORDER BY _id LIMIT 1";
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public AccountDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** The main account. */
	public AccountItem getAccount() {
		return first(db.rawQuery(MAIN, null));
	}

	/** The account with this id, or null. */
	public AccountItem getAccount(int id) {
		return first(db.rawQuery("SELECT * FROM accounts WHERE _id = ?", new String[] {String.valueOf(id)}));
	}

	public ArrayList<AccountItem> getAllAccounts() {
		ArrayList<AccountItem> accounts = new ArrayList<AccountItem>();
		Cursor c = db.rawQuery("SELECT * FROM accounts ORDER BY _id", null);
		while (c.moveToNext()) {
			accounts.add(read(c));
		}
		c.close();
		return accounts;
	}

	public int count() {
		return DentalDatabase.count(db, "accounts");
	}

	/** Inserts the account when its id is 0, otherwise updates that row. Returns the row id. */
	public int updateAccount(AccountItem item) {
		ContentValues values = new ContentValues();
		values.put("name", item.getName());
		values.put("email", item.getEmail());
		values.put("phone", item.getPhone());
		values.put("account_key", item.getKey());
		values.put("agreement", item.getAgreement() ? 1 : 0);
		values.put("location_selected", item.getLocationSelected() ? 1 : 0);
		values.put("age_type", item.getAgeType());
		values.put("location_id", item.getLocationID());
		values.put("first_name", item.getFirstName());
		values.put("last_name", item.getLastName());
		values.put("device_token", item.getDeviceToken());
		values.put("external_id", item.getExternalID());
		values.put("push_quickfill", item.getPushQuickfill());
		values.put("push_specials", item.getPushSpecials());
		// An id of 0 marks an unsaved item; db.insert returns the new rowid, cast to int, or -1 if
		// the insert fails, and that value is passed back as is.
		if (item.getID() == 0) {
			int id = (int) db.insert("accounts", null, values);
			Log.d(LOG_TAG, "Added account " + id);
			return id;
		}
		// When no row has this id, update changes nothing and the given id is still returned.
		db.update("accounts", values, "_id = ?", new String[] {String.valueOf(item.getID())});
		return item.getID();
	}

	/** Sets the location id of the main account. */
	public void updateLocationID(int locationID) {
		ContentValues values = new ContentValues();
		values.put("location_id", locationID);
		// The subquery reaches the main account without reading it first; on an empty table it
		// matches no row.
		db.update("accounts", values, "_id = (SELECT MIN(_id) FROM accounts)", null);
	}

	/** Deletes a family member; the main account is never deleted. */
	public void deleteMember(int accountID) {
		// The second condition turns a call with the main account's id into a no-op, so the lowest
		// row always survives this method.
		db.delete("accounts", "_id = ? AND _id <> (SELECT MIN(_id) FROM accounts)",
				new String[] {String.valueOf(accountID)});
	}

	private AccountItem first(Cursor c) {
		// moveToFirst is false for an empty result, giving null; the cursor is closed in both
		// cases.
		AccountItem item = c.moveToFirst() ? read(c) : null;
		c.close();
		return item;
	}

	private AccountItem read(Cursor c) {
		// Flags are stored as 0 or 1, so only exactly 1 reads back as true; NULL text columns
		// become "".
		return new AccountItem(integer(c, "_id"), text(c, "name"), text(c, "email"), text(c, "phone"),
				text(c, "account_key"), integer(c, "agreement") == 1, integer(c, "location_selected") == 1,
				integer(c, "age_type"), integer(c, "location_id"), text(c, "first_name"), text(c, "last_name"),
				text(c, "device_token"), integer(c, "external_id"), integer(c, "push_quickfill"),
				integer(c, "push_specials"));
	}
}
