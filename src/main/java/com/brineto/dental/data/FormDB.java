package com.brineto.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.FormsItem;

import java.util.ArrayList;

/**
 * The form packages the server lists, in the order sent. The first one is the patient info form.
 */
public class FormDB {
	private static final String LOG_TAG = FormDB.class.getSimpleName();
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public FormDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public ArrayList<FormsItem> getForms() {
		ArrayList<FormsItem> forms = new ArrayList<FormsItem>();
		Cursor c = db.rawQuery("SELECT * FROM forms ORDER BY _id", null);
		while (c.moveToNext()) {
			forms.add(new FormsItem(integer(c, "form_id"), text(c, "name"), text(c, "source"), integer(c, "completed")));
		}
		c.close();
		return forms;
	}

	/** The forms the account may fill: every stored form. */
	public ArrayList<FormsItem> getValidForms() {
		return getForms();
	}

	public int countValidForms() {
		return DentalDatabase.count(db, "forms");
	}

	/** The patient info form (the first one sent), or null when no form is stored. */
	public FormsItem getUserForm() {
		ArrayList<FormsItem> forms = getForms();
		return forms.isEmpty() ? null : forms.get(0);
	}

	/** Sets completed for the form whose source is packageName + ".zip" (or packageName). */
	public void updateCompleted(int completed, String packageName) {
		ContentValues values = new ContentValues();
		values.put("completed", completed);
		for (FormsItem form : getForms()) {
			if (form.source.split(".zip")[0].equals(packageName)) {
				db.update("forms", values, "form_id = ?", new String[] {String.valueOf(form.formID)});
				Log.d(LOG_TAG, "Form " + form.formID + " completed: " + completed);
			}
		}
	}
}
