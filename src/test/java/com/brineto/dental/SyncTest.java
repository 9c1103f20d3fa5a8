/*
 * Runs the app's sync against the practice server's data and checks what lands in the app's
 * database, private folders and account row. Each test writes the account key through account(...)
 * before opening MobileDentist or AccountProcessing through Host, since the opening starts the
 * sync. The static helpers then read the results back, opening and closing each store on every
 * call. Key "#" gives one practice, "group" several and "nobody" none, and Host.server() can
 * change a list's version between two syncs.
 */
package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.BillingDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.DentalDatabase;
import com.brineto.dental.items.AccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The sync job: AccountProcessing runs DataService against the practice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	@Test
	public void mainScreenSyncStoresThePracticeAndShowsIt() {
		Host host = new Host();
		account("#", "Ann Lee", "ann@example.com");
		MobileDentist main = host.open(MobileDentist.class, new Intent());

		assertEquals(1, host.sent("AccountProcessing").getIntExtra("accountID", 0));
		assertEquals("Lakeside Family Dental", client().getCompanyName());
		assertEquals(List.of("Harbor Street Office", "Westbrook Office"), rows("SELECT name FROM locations"));
		assertEquals(List.of("Erin Walsh"), rows("SELECT name FROM contacts"));
		// One specials table holds the specials, doctor, education, links, social and Facebook
		// rows, told apart by type.
		assertEquals(List.of("doctor 2", "education 2", "facebook 1", "links 2", "social 1", "special 2"),
				rows("SELECT type || ' ' || COUNT(*) FROM specials GROUP BY type ORDER BY type"));
		// Six counts in one row, in the order menu, feedback, forms, content, treatments,
		// list_items.
		assertEquals(List.of("21 4 1 10 3 5"), rows("SELECT (SELECT COUNT(*) FROM menu) || ' ' || (SELECT COUNT(*) FROM feedback)"
				+ " || ' ' || (SELECT COUNT(*) FROM forms) || ' ' || (SELECT COUNT(*) FROM content)"
				+ " || ' ' || (SELECT COUNT(*) FROM treatments) || ' ' || (SELECT COUNT(*) FROM list_items)"));
		// The first segment of each path names the private folder; the form package's pages and
		// the common form script both end up under forms.
		for (String file : new String[] {"logos/logo.png", "logos/home.png", "menu/map.png", "menu/links_17.png",
				"contacts/contact_mo_1.png", "locations/location_mo_2.png", "doctors/doctor_mo_1.png",
				"forms/pages/newpatient/index.html", "forms/pages/newpatient/history.html", "forms/common/form.js"}) {
			assertTrue(file, file(file).length() > 0);
		}
		assertEquals(List.of("2024-05-06 14:30"), rows("SELECT value FROM versions WHERE name = 'special'"));
		// Push messages come with the sync too, ordered by push_type so the type 0 message comes
		// first.
		assertEquals(List.of("0 We have an opening tomorrow at 10:30 am. Call us to take it!",
				"1 New patients: exam and cleaning for $99 this month."),
				rows("SELECT push_type || ' ' || message FROM messages ORDER BY push_type"));
		AccountItem account = account();
		// The external id is the server's patient id for the account's e-mail, and the server
		// hands out 1001 first.
		assertEquals(1001, account.getExternalID());
		assertTrue(account.getLocationSelected());
		assertFalse(account.getAgreement());
		BillingDB bdb = new BillingDB(host.app);
		bdb.open();
		assertEquals("Visa,MasterCard,Discover,American Express", bdb.getBilling().cards);
		bdb.close();

		List<String> screen = Host.texts(main.getWindow().getDecorView());
		// The screen texts go into the failure message, so a missing label shows what was there
		// instead.
		assertTrue(screen.toString(), screen.containsAll(List.of("Map", "Appointment", "Call Us",
				"New patients: exam and cleaning for $99 this month.", "Contact Lakeside Dental", "My Family")));
	}

	@Test
	public void secondSyncSendsTheStoredVersionsAndGetsOnlyChangedLists() {
		Host host = new Host();
		account("#", "Ann Lee", "ann@example.com");
		host.open(MobileDentist.class, new Intent());
		DentalDatabase db = new DentalDatabase(host.app);
		// Marks the stored special and doctor rows, so the test can tell which lists the second
		// sync rewrote.
		db.getWritableDatabase().execSQL("UPDATE specials SET title = 'old' WHERE type IN ('special', 'doctor')");
		db.close();
		Host.server().setVersion("demo", "special", "2024-06-01 10:00");

		host.open(MobileDentist.class, new Intent());

		// Doctor rows keep the marker because their version still matched and the server left that
		// list out; only the special list was replaced.
		assertEquals(List.of("doctor old", "doctor old", "special New Patient Exam and Cleaning: $99", "special 10% Off Whitening"),
				rows("SELECT type || ' ' || title FROM specials WHERE type IN ('special', 'doctor') ORDER BY type, _id"));
		assertEquals(List.of("2024-06-01 10:00"), rows("SELECT value FROM versions WHERE name = 'special'"));
		// The same e-mail keeps its patient id on a second sync.
		assertEquals(1001, account().getExternalID());
	}

	@Test
	public void unknownKeyLeavesTheDataAndReturnsOk() {
		Host host = new Host();
		account("nobody", "", "");
		Activity processing = host.open(AccountProcessing.class, new Intent().putExtra("accountID", 1));
		assertEquals(Activity.RESULT_OK, shadowOf(processing).getResultCode());
		// With no dentist found, no nodentist marker file is written and getClientID() stays 0.
		assertFalse(file("temp/nodentist.txt").exists());
		assertEquals(0, client().getClientID());
	}

	@Test
	public void keyOfSeveralPracticesStoresEachToSelectFrom() {
		Host host = new Host();
		account("group", "", "");
		host.open(MobileDentist.class, new Intent());

		// Every practice answering the key is stored under its own client id; the first is current
		// (1) and the other is not (0).
		assertEquals(List.of("21 1 Northgate Dental Group - Uptown", "22 0 Northgate Dental Group - Lakeview"),
				rows("SELECT client_id || ' ' || is_current || ' ' || company_name FROM clients ORDER BY client_id"));
		assertTrue(file("logos/logo:21.png").exists());
		assertTrue(file("logos/logo:22.png").exists());

		// The second sync sends the current client id, so the server answers with that practice
		// alone and only its location is stored.
		host.open(MobileDentist.class, new Intent());
		assertEquals(21, host.sent("AccountProcessing").getIntExtra("clientID", 0));
		assertEquals(List.of("Uptown Office"), rows("SELECT name FROM locations"));
	}

	static void account(String key, String name, String email) {
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		AccountItem a = adb.getAccount();
		// Keeps every id and flag of the existing row and replaces only the contact fields and the
		// key; the phone number is fixed.
		adb.updateAccount(new AccountItem(a.getID(), name, email, "207-555-0100", key, a.getAgreement(),
				a.getLocationSelected(), a.getAgeType(), a.getLocationID(), name, "", "", a.getExternalID(),
				a.getPushQuickfill(), a.getPushSpecials()));
		adb.close();
	}

	static AccountItem account() {
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		AccountItem a = adb.getAccount();
		adb.close();
		return a;
	}

	static com.brineto.dental.items.ClientItem client() {
		ClientDB cdb = new ClientDB(RuntimeEnvironment.getApplication());
		cdb.open();
		com.brineto.dental.items.ClientItem c = cdb.getClient();
		cdb.close();
		return c;
	}

	/** A file in one of the app's private folders, e.g. "menu/map.png". */
	static File file(String path) {
		// Splits at the first slash only: "forms/common/form.js" gives folder "forms" and file
		// "common/form.js", and a path without a slash throws.
		int slash = path.indexOf('/');
		return new File(RuntimeEnvironment.getApplication().getDir(path.substring(0, slash), Context.MODE_PRIVATE),
				path.substring(slash + 1));
	}

	/** The first column of each row the query gives, from the app's database. */
	static List<String> rows(String sql) {
		DentalDatabase db = new DentalDatabase(RuntimeEnvironment.getApplication());
		// Column 0 is read as text, so counts and ids come back as strings.
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		db.close();
		return out;
	}
}
