package com.brineto.dental.data;

/*
 * What the server sends: the reply to Clients/GetInformation is {"Message": S, "Data": ...}.
 * Message "Dentist not found." = unknown key; "select" = Data is an array of ClientInfo objects (one per practice,
 * the first becomes the current one); anything else = Data is an object holding the lists below, each optional
 * (missing or null = leave the stored list alone) except Versions and PatientID.
 * Types: S = string, I = int (a number). A list replaces every stored row of that list. Image fields: ImageUrl is
 * fetched and saved as ImageName.ImageExt (ImageExt e.g. "png"; "" = no image); the screens look images up by the
 * ImageName given here.
 *
 * ClientInfo (object) -> ClientID I, Name S, CompanyName S, DisplayName S, Address S, City S, State S, Zip S, Website S,
 *                        Hours S, SupportPhone S, SupportEmail S, AppointmentEmail S, TypeID I, QuickPay I, PayPlan I,
 *                        LogoName S, LogoExt S, LogoUrl S, HomeExt S, Cards S (HomeExt "" = no home image; the home
 *                        image is fetched from LogoUrl too)
 * ContactList         -> ContactID I, Name S, Title S, Email S, Phone S, Content S (HTML), ImageName S
 *                        ("contact_mo_<ContactID>"), ImageExt S, ImageUrl S
 * LocationList        -> LocationID I, Name S, Address S, City S, State S, Zip S, ImageName S, ImageExt S, ImageUrl S
 * SpecialList         -> SpecialID I, Title S, Content S (HTML), Priority I, ImageName S ("special_mo_<SpecialID>"),
 *                        ImageExt S, ImageUrl S
 * DoctorList          -> same fields as SpecialList, ImageName "doctor_mo_<SpecialID>"
 * EducationList       -> same fields as SpecialList, ImageName "education_mo_<SpecialID>"
 * SocialList          -> same fields as SpecialList, Content = the URL, ImageName "social_mo_<SpecialID>"
 * FacebookList        -> SpecialID I, Title S, Content S, Priority I
 * LinkList            -> LinkID I, MenuID I (the "links" menu item it belongs to), Title S, Content S (the URL),
 *                        Priority I, ImageName S ("link_mo_<LinkID>"), ImageExt S, ImageUrl S
 * FeedbackList        -> FeedbackID I, Question S, Type S ("rating", "yesno" or "open"), Priority I (asked in order)
 * MenuList            -> MenuID I, Name S (may hold "{dentist_name}"), Value S (the feature: map, website, pain_center,
 *                        request_apt, planner, my_account, contact, refer, aligner, facebook, specials, hours,
 *                        services, feedback, doctors, education, social, links, payment, photo, family),
 *                        QuickAccess I (1 = quick access button), QuickTitle S, Content S, ImageName S (= Value;
 *                        "links" is saved as "links_<MenuID>"), ImageExt S, ImageUrl S; shown in the order sent
 * FormList            -> FormID I, Name S, Source S ("<package>.zip"; the first form is the patient info form),
 *                        Package S, PackageUrl S (the zip is fetched from PackageUrl + "/" + Package, and
 *                        PackageUrl itself serves common.zip)
 * ContentList         -> Key S, Content S (texts that replace the app's defaults, e.g. KEY_WELCOME_TITLE)
 * PainTypeList        -> PainTypeID I, Name S, Value S
 * TreatmentList       -> TreatmentID I, Name S, Description S (each item is also kept whole as JSON text)
 * EmailList           -> any fields (each item is kept whole as JSON text)
 * NoteTypeList        -> any fields (each item is kept whole as JSON text)
 * TreatmentNoteList   -> any fields (each item is kept whole as JSON text)
 * Versions (object)   -> version name -> value S, always present; merged into the stored versions, which the app
 *                        sends back in the next request's Param.Versions ("" = send that data again;
 *                        "quickfill" and "push_special" are also kept when the account is reset)
 * QuickFillList       -> QuickfillID I, Message S (stored by InfoDB)
 * PushSpecialList     -> SpecialID I, Message S (stored by InfoDB)
 * PatientID           -> I (the patient's id at the practice)
 */

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes what the server sends into the database.
 */
public class UpdateDB {
	private static final String LOG_TAG = UpdateDB.class.getSimpleName();
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public UpdateDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** Stores each name/value pair; names already stored are overwritten, others are kept. */
	public void updateVersions(JSONObject versions) {
		db.beginTransaction();
		try {
			Iterator<String> names = versions.keys();
			while (names.hasNext()) {
				String name = names.next();
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("value", str(versions, name));
				db.insertWithOnConflict("versions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores a practice. The main one (isMain) replaces all stored practices and becomes the current
	 * one; any other is added beside it (or replaces the row with the same ClientID).
	 */
	public void updateClient(JSONObject client, boolean isMain) {
		ContentValues values = new ContentValues();
		values.put("is_current", isMain ? 1 : 0);
		values.put("client_id", client.optInt("ClientID"));
		putText(values, client, "name", "Name", "company_name", "CompanyName", "display_name", "DisplayName",
				"address", "Address", "city", "City", "state", "State", "zip", "Zip", "website", "Website",
				"hours", "Hours", "support_phone", "SupportPhone", "support_email", "SupportEmail",
				"appointment_email", "AppointmentEmail", "home_ext", "HomeExt");
		values.put("type_id", client.optInt("TypeID", 1));
		values.put("quick_pay", client.optInt("QuickPay"));
		values.put("pay_plan", client.optInt("PayPlan"));
		db.beginTransaction();
		try {
			if (isMain) {
				db.delete("clients", null, null);
			} else {
				db.delete("clients", "client_id = ? AND is_current = 0", new String[] {values.getAsString("client_id")});
			}
			db.insert("clients", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.d(LOG_TAG, "Stored client " + values.getAsString("client_id") + " main: " + isMain);
	}

	public void updateContacts(JSONArray array) throws JSONException {
		replace(array, "contacts", null, "contact_id", "ContactID", "name", "Name", "title", "Title", "email", "Email",
				"phone", "Phone", "content", "Content");
	}

	public void updateLocations(JSONArray array) throws JSONException {
		replace(array, "locations", null, "location_id", "LocationID", "name", "Name", "address", "Address",
				"city", "City", "state", "State", "zip", "Zip");
	}

	/** Stores one of the lists "special", "doctor", "education" and "social". */
	public void updateSpecials(JSONArray array, String table) throws JSONException {
		replace(array, "specials", table, "special_id", "SpecialID", "title", "Title", "content", "Content",
				"priority", "Priority");
	}

	public void updateFacebook(JSONArray array, String table) throws JSONException {
		updateSpecials(array, table);
	}

	/** Stores the links of every "links" menu item. */
	public void updateLinks(JSONArray array, String table) throws JSONException {
		replace(array, "specials", table, "special_id", "LinkID", "menu_id", "MenuID", "title", "Title",
				"content", "Content", "priority", "Priority");
	}

	public void updateFeedback(JSONArray array, String table) throws JSONException {
		replace(array, "feedback", null, "feedback_id", "FeedbackID", "question", "Question", "type", "Type",
				"priority", "Priority");
	}

	public void updateMenu(JSONArray array) throws JSONException {
		replace(array, "menu", null, "menu_id", "MenuID", "name", "Name", "value", "Value", "quick_access",
				"QuickAccess", "quick_title", "QuickTitle", "content", "Content");
	}

	/** Stores the forms; a form that is sent again keeps its completed flag. */
	public void updateForms(JSONArray array) throws JSONException {
		HashMap<String, Integer> completed = new HashMap<String, Integer>();
		Cursor c = db.rawQuery("SELECT form_id, completed FROM forms", null);
		while (c.moveToNext()) {
			completed.put(c.getString(0), c.getInt(1));
		}
		c.close();
		replace(array, "forms", null, "form_id", "FormID", "name", "Name", "source", "Source", "package", "Package",
				"package_url", "PackageUrl");
		for (String formID : completed.keySet()) {
			ContentValues values = new ContentValues();
			values.put("completed", completed.get(formID));
			db.update("forms", values, "form_id = ?", new String[] {formID});
		}
	}

	public void updateContent(JSONArray array) throws JSONException {
		replace(array, "content", null, "content_key", "Key", "content", "Content");
	}

	public void updatePainTypes(JSONArray array) throws JSONException {
		replace(array, "pain_types", null, "pain_type_id", "PainTypeID", "name", "Name", "value", "Value");
	}

	public void updateTreatments(JSONArray array) throws JSONException {
		replace(array, "treatments", null, "treatment_id", "TreatmentID", "name", "Name", "description",
				"Description", "data", "*");
	}

	public void updateEmails(JSONArray array) throws JSONException {
		replace(array, "list_items", "emails", "data", "*");
	}

	public void updateNoteTypes(JSONArray array) throws JSONException {
		replace(array, "list_items", "note_types", "data", "*");
	}

	public void updateTreatmentNotes(JSONArray array) throws JSONException {
		replace(array, "list_items", "treatment_notes", "data", "*");
	}

	/**
	 * Replaces the rows of a table (only those whose "type" is the given type, when one is given)
	 * with the array's items. columns holds pairs of column name and JSON field name; the field
	 * name "*" stores the whole item as JSON text.
	 */
	private void replace(JSONArray array, String table, String type, String... columns) throws JSONException {
		db.beginTransaction();
		try {
			if (type == null) {
				db.delete(table, null, null);
			} else {
				db.delete(table, "type = ?", new String[] {type});
			}
			for (int i = 0; i < array.length(); i++) {
				ContentValues values = new ContentValues();
				putText(values, array.getJSONObject(i), columns);
				if (type != null) {
					values.put("type", type);
				}
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.d(LOG_TAG, "Stored " + array.length() + " rows in " + table + (type == null ? "" : " (" + type + ")"));
	}

	/** Puts each JSON field's text into its column; columns holds column/field name pairs. */
	private static void putText(ContentValues values, JSONObject item, String... columns) {
		for (int i = 0; i < columns.length; i += 2) {
			values.put(columns[i], columns[i + 1].equals("*") ? item.toString() : str(item, columns[i + 1]));
		}
	}

	/** The field as text, "" when it is missing or null. */
	private static String str(JSONObject item, String name) {
		return item.isNull(name) ? "" : item.optString(name, "");
	}
}
