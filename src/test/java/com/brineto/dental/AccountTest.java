/*
 * Drives the account screens under Robolectric through the shared Host helper: tests reach
 * AccountEdit from the main screen's menu or open it directly, fill and save its fields, then
 * check the stored accounts and version stamps, the intents that were started, the scheduled
 * recall alarm with its notification, and the result code each screen finishes with. Every click
 * is followed by host.settle() before anything is checked. The database helpers open a fresh
 * handle around each read or write and close it again, so each check sees what the screens last
 * committed.
 */
package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.UpdateDB;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.VersionItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The application context, used for the alarm and notification services, the private reminder
	 * directory and every database handle the helpers open.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void onboardingWithoutAgreementShowsTheAgreementAndIAgreeStoresIt() {
		Host host = new Host();
		// Without a stored agreement the screen shows its onboarding texts, including the register
		// checkbox.
		AccountEdit edit = openMyAccount(host);
		assertEquals("Welcome to Lakeside Dental", text(edit, R.id.lblWelcome));
		assertEquals("Let's get started", text(edit, R.id.lblTitle));
		assertEquals("Register with Lakeside Dental", text(edit, R.id.chkRegister));

		fill(edit, "Ann", "Lee", "ann@example.com", "207-555-0100");
		save(host, edit);
		// The saved main account carries the key "demo" although the test never typed one.
		AccountItem main = account(0);
		assertEquals("Ann", main.getName());
		assertEquals("demo", main.getKey());
		// After the save every version stamp is empty except quickfill and push_special, which
		// keep a value; each stamp is checked in both directions.
		for (VersionItem v : versions()) {
			boolean kept = v.getName().equals("quickfill") || v.getName().equals("push_special");
			assertEquals(v.getName(), kept, !v.getValue().equals(""));
		}
		// The save starts the agreement screen with sendSignupEmail set, and that is the last
		// intent started.
		Intent toAgreement = host.sent("AccountAgreement");
		assertTrue(toAgreement.getBooleanExtra("sendSignupEmail", false));
		assertEquals(toAgreement, host.started.get(host.started.size() - 1));

		// Agreeing passes agreementChecked to AccountProcessing, stores the agreement on the main
		// account and puts a registration email naming the patient in the server's outbox.
		host.find(AccountAgreement.class).findViewById(R.id.btnAgree).performClick();
		host.settle();
		assertTrue(host.sent("AccountProcessing").getBooleanExtra("agreementChecked", false));
		assertTrue(account(0).getAgreement());
		assertEquals("Patient Registration - Ann", Host.server().outbox().get(0).get("Subject"));
		// AccountEdit then finishes with result 102.
		assertTrue(edit.isFinishing());
		assertEquals(102, shadowOf(edit).getResultCode());
	}

	@Test
	public void onboardingWithAgreementSchedulesTheChosenReminderWhichIsDeliveredOrCancelled() throws Exception {
		Host host = new Host();
		// agree() stores the agreement first, so the register holder is hidden and no agreement
		// screen follows the save.
		agree();
		AccountEdit edit = openMyAccount(host);
		assertEquals(View.GONE, edit.findViewById(R.id.registerHolder).getVisibility());
		// The spinner starts on "4 Months"; choosing position 2 is stored below as 6 months.
		Spinner recall = edit.findViewById(R.id.selectRecallReminderInterval);
		assertEquals("4 Months", recall.getSelectedItem());
		recall.setSelection(2);
		host.settle();
		fill(edit, "Ann", "Lee", "ann@example.com", "207-555-0100");
		save(host, edit);
		assertEquals(102, shadowOf(edit).getResultCode());
		assertNull(host.sent("AccountAgreement"));
		// The save goes straight to AccountProcessing for account 1.
		assertEquals(1, host.sent("AccountProcessing").getIntExtra("accountID", 0));

		// The reminder file holds one line of months and base time in milliseconds; the one alarm
		// must fire exactly six calendar months after that base, computed with Calendar.add so
		// that month lengths are honoured.
		String[] line = reminderLine();
		assertEquals("6", line[0]);
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(Long.parseLong(line[1]));
		due.add(Calendar.MONTH, 6);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(due.getTimeInMillis(), alarms.get(0).getTriggerAtMs());
		Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
		// The alarm's pending intent is addressed to ReminderAlarm.
		assertEquals(ReminderAlarm.class.getName(), fired.getComponent().getClassName());

		// the alarm goes off
		alarms.get(0).operation.send();
		// Idling the main looper after sending delivers the broadcast; the notification under
		// ReminderAlarm.NOTIFICATION_ID must carry the reminder text and open MobileDentist when
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(ReminderAlarm.NOTIFICATION_ID);
		assertEquals(app.getString(R.string.REMINDER_ALARM_TEXT), shadowOf(n).getContentText().toString());
		assertEquals(MobileDentist.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// "None" cancels it; the screen first shows the stored interval
		edit = openMyAccount(host);
		recall = edit.findViewById(R.id.selectRecallReminderInterval);
		assertEquals("6 Months", recall.getSelectedItem());
		// Saving at position 3 rewrites the single line with 0 months and leaves no alarm
		// scheduled.
		recall.setSelection(3);
		host.settle();
		save(host, edit);
		assertEquals("0", reminderLine()[0]);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void withNoReminderFileTheSpinnerShowsTheFourMonthsThatASaveStores() throws Exception {
		Host host = new Host();
		agree();
		// Opened directly with shouldUpdateData, as the menu would send it; with no reminders.txt
		// yet the spinner still shows 4 Months, and a save writes 4.
		AccountEdit edit = host.open(AccountEdit.class, new Intent().putExtra("accountID", account(0).getID()).putExtra("shouldUpdateData", true));
		assertEquals("4 Months", ((Spinner) edit.findViewById(R.id.selectRecallReminderInterval)).getSelectedItem());
		fill(edit, "Ann", "Lee", "ann@example.com", "207-555-0100");
		save(host, edit);
		assertEquals("4", reminderLine()[0]);
	}

	@Test
	public void syncResultsReachTheAccountScreen() {
		Host host = new Host();
		host.open(MobileDentist.class, new Intent());
		AccountItem a = account(0);
		// With the key set to "nobody", the save ends in the not-found alert and AccountEdit stays
		// open.
		update(new AccountItem(a.getID(), "", "", "", "nobody", true, true, 1, 0, "", "", "", 0, 1, 1));
		AccountEdit edit = openMyAccount(host);
		fill(edit, "Ann", "Lee", "ann@example.com", "207-555-0100");
		save(host, edit);
		assertEquals("Your dentist could not be found. Please make sure your information is correct.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(edit.isFinishing());

		// A result for request code 101 finishes AccountEdit and passes the returned code, here
		// 55, on as its own result.
		shadowOf(edit).callOnActivityResult(101, 55, null);
		assertTrue(edit.isFinishing());
		assertEquals(55, shadowOf(edit).getResultCode());
	}

	@Test
	public void eachMissingFieldIsAlertedAndNothingIsSavedUntilAllAreGiven() {
		Host host = new Host();
		AccountEdit edit = host.open(AccountEdit.class, new Intent());
		// Opened with no extras, the key field shows "#".
		assertEquals("#", text(edit, R.id.inpKey));
		// Each save stops at the first missing field in the order key, name, email, phone, shows
		// that field's alert and stores nothing, so the count stays at the single main account.
		String[] alerts = {
			"Please provide a valid dentist key. If you do not have a valid dentist key, you can use 'demo'.",
			"Please enter a name for this account.",
			"Please enter an email address for this account.",
			"Please enter a phone number for this account."};
		int[] fields = {R.id.inpKey, R.id.inpName, R.id.inpEmail, R.id.inpPhone};
		for (int i = 0; i < alerts.length; i++) {
			save(host, edit);
			assertEquals(alerts[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals(1, count());
			// The key alert fills in "demo" by itself, so only the other three fields are typed.
			if (i == 0) {
				assertEquals("demo", text(edit, R.id.inpKey));
			} else {
				type(edit, fields[i], "x" + i);
			}
		}
		// With all four given, the save adds a second account and closes the screen.
		save(host, edit);
		assertTrue(edit.isFinishing());
		assertEquals(2, count());
	}

	@Test
	public void familyMemberIsAddedEditedAndDeleted() throws Exception {
		Host host = new Host();
		AccountItem a = account(0);
		// The main account gets the email and phone that a new member is shown.
		update(new AccountItem(a.getID(), "Ann", "ann@example.com", "207-555-0100", "demo", true, true, 1, 0,
				"Ann", "Lee", "", 0, 1, 1));

		// accountID 0 opens a new family member: email and phone come prefilled from the main
		// account, and neither the delete button nor the age picker is shown.
		AccountEdit edit = host.open(AccountEdit.class, new Intent().putExtra("accountID", 0));
		assertEquals("Family Member", text(edit, R.id.lblWelcome));
		assertEquals("ann@example.com", text(edit, R.id.inpEmail));
		assertEquals("207-555-0100", text(edit, R.id.inpPhone));
		assertEquals(View.GONE, edit.findViewById(R.id.btnAccountDelete).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.selectAgeHolder).getVisibility());
		type(edit, R.id.inpName, "Tom");
		save(host, edit);
		assertTrue(edit.isFinishing());
		AccountItem tom = account(1);
		assertEquals("Tom", tom.getName());
		assertEquals("ann@example.com", tom.getEmail());
		assertEquals("207-555-0100", tom.getPhone());

		// an orthodontic practice (client type 3) asks for the member's age
		UpdateDB udb = new UpdateDB(app);
		// The client's type is changed to 3 through the same update path the sync uses.
		udb.open();
		udb.updateClient(new JSONObject().put("ClientID", 1).put("TypeID", 3), true);
		udb.close();
		edit = host.open(AccountEdit.class, new Intent().putExtra("accountID", tom.getID()));
		assertEquals("Tom", text(edit, R.id.inpName));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.selectAgeHolder).getVisibility());
		((Spinner) edit.findViewById(R.id.selectAge)).setSelection(0);
		type(edit, R.id.inpPhone, "207-555-0199");
		save(host, edit);
		assertTrue(edit.isFinishing());
		assertEquals(2, count());
		assertEquals("207-555-0199", account(1).getPhone());
		assertEquals(2, account(1).getAgeType());

		// Only a stored member shows the delete button; deleting him closes the screen and leaves
		// only the main account.
		edit = host.open(AccountEdit.class, new Intent().putExtra("accountID", tom.getID()));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btnAccountDelete).getVisibility());
		edit.findViewById(R.id.btnAccountDelete).performClick();
		host.settle();
		assertTrue(edit.isFinishing());
		assertEquals(1, count());
	}

	@Test
	public void memberSelectReturnsTheTappedAccountsID() {
		Host host = new Host();
		AccountItem a = account(0);
		update(new AccountItem(a.getID(), "Ann", "", "", "demo", true, true, 1, 0, "Ann", "", "", 0, 1, 1));
		// Updating with ID 0 creates Tom as a second account, which is index 1 below.
		update(new AccountItem(0, "Tom", "", "", "demo", true, true, 1, 0, "Tom", "", "", 0, 1, 1));
		MemberSelect select = host.open(MemberSelect.class, new Intent());
		ListView list = select.findViewById(R.id.item_list);
		// The list starts with a prompt row, so Tom sits at position 2.
		assertEquals(List.of("Select a family member", "Ann", "Tom"), Host.texts(list));
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		host.settle();
		// MemberSelect hands back the tapped account's ID as its result code, not in an intent.
		assertTrue(select.isFinishing());
		assertEquals(account(1).getID(), shadowOf(select).getResultCode());
	}

	// ---- helpers ----

	/** Starts the app's main screen (it syncs) and taps "My Account" in its menu. */
	private static AccountEdit openMyAccount(Host host) {
		// Reuses a main screen that is already open, so a test can call this twice without
		// starting the main screen again.
		if (host.find(MobileDentist.class) == null) {
			host.open(MobileDentist.class, new Intent());
		}
		// Finds the view showing "My Account" in the main window and clicks its parent rather than
		// the label itself.
		View title = Host.find(host.find(MobileDentist.class).getWindow().getDecorView(), "My Account");
		((View) title.getParent()).performClick();
		host.settle();
		AccountEdit edit = host.find(AccountEdit.class);
		// The menu must open AccountEdit with shouldUpdateData set.
		assertTrue(host.sent("AccountEdit").getBooleanExtra("shouldUpdateData", false));
		return edit;
	}

	private static void fill(Activity a, String name, String last, String email, String phone) {
		type(a, R.id.inpName, name);
		type(a, R.id.inpLastName, last);
		type(a, R.id.inpEmail, email);
		type(a, R.id.inpPhone, phone);
	}

	private static void save(Host host, Activity a) {
		// Settles after the click so the caller sees alerts, started screens and stored data only
		// after the queued work has run.
		a.findViewById(R.id.btnAccountSave).performClick();
		host.settle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads reminders.txt from the private reminder directory; the test fails unless it holds
	 * exactly one line, which is split on commas.
	 */
	private String[] reminderLine() throws Exception {
		File f = new File(app.getDir("reminder", Context.MODE_PRIVATE), "reminders.txt");
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(1, lines.size());
		return lines.get(0).split(",");
	}

	/** The main account has accepted the agreement (as AccountAgreement leaves it). */
	private void agree() {
		AccountItem a = account(0);
		// Keeps the main account's ID and rewrites the rest with empty details and the key "#".
		update(new AccountItem(a.getID(), "", "", "", "#", true, false, 1, 0, "", "", "", 0, 1, 1));
	}

	/**
	 * Indexes getAllAccounts, so index 0 is the main account and later indexes are members in
	 * stored order.
	 */
	private AccountItem account(int index) {
		AccountDB adb = new AccountDB(app);
		adb.open();
		AccountItem a = adb.getAllAccounts().get(index);
		adb.close();
		return a;
	}

	private int count() {
		AccountDB adb = new AccountDB(app);
		adb.open();
		int n = adb.count();
		adb.close();
		return n;
	}

	private void update(AccountItem a) {
		AccountDB adb = new AccountDB(app);
		adb.open();
		adb.updateAccount(a);
		adb.close();
	}

	private List<VersionItem> versions() {
		// Reads the version stamps kept in the client database.
		ClientDB cdb = new ClientDB(app);
		cdb.open();
		List<VersionItem> v = cdb.getVersions();
		cdb.close();
		return v;
	}
}
