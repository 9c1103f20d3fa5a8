package com.brineto.dental;

import static com.brineto.dental.SyncTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.dental.data.DentalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** MobileDentist, the main screen, on data synced from the practice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Host host = new Host();
	/**
	 * Assigned by launch on each call; tap and the view lookups read it, so after a relaunch they
	 * act on the new screen.
	 */
	private MobileDentist main;

	@Test
	public void refreshDrawsHeaderQuickAccessPushRowsAndMenu() {
		launch(true);
		assertNotNull(((ImageView) main.findViewById(R.id.main_background_image)).getDrawable());
		assertEquals(View.VISIBLE, main.findViewById(R.id.fastMenuContainer).getVisibility());
		// Host.texts skips views that are not VISIBLE, so only labels a person would see are
		// compared.
		assertEquals(List.of("Map", "Appointment", "Call Us"), Host.texts(main.findViewById(R.id.fastMenuContainer)));
		assertNotNull(((ImageView) main.findViewById(R.id.menuQuickAccessImage3)).getDrawable());

		ViewGroup push = main.findViewById(R.id.push_notification_section);
		assertEquals(2, push.getChildCount());
		// The post time is read back from the table the sync filled, and the expected date line is
		// formatted from it with two spaces before the hour.
		long posted = Long.parseLong(rows("SELECT post_time FROM messages WHERE push_type = 1").get(0));
		ViewGroup special = (ViewGroup) Host.find(push, "New patients: exam and cleaning for $99 this month.").getParent();
		assertEquals(List.of("New patients: exam and cleaning for $99 this month.",
				new SimpleDateFormat("MM/dd/yyyy  hh:mma", Locale.US).format(new Date(posted))), Host.texts(special));
		// The special row's coloured child and its image are found by the plain ids 1 and 2; its
		// colour is compared with the quick-fill row's below.
		assertEquals(Color.parseColor("#99009900"), ((ColorDrawable) special.findViewById(1).getBackground()).getColor());
		assertNotNull(((ImageView) special.findViewById(2)).getDrawable());
		View quickFill = Host.find(push, "We have an opening tomorrow at 10:30 am. Call us to take it!");
		assertEquals(Color.parseColor("#99000000"), ((ColorDrawable) quickFill.getBackground()).getColor());

		ViewGroup menu = main.findViewById(R.id.main_menu_layout);
		// Rows 0 and 1 each hold two titles, while the last row, index 10, holds only My Family.
		assertEquals(11, menu.getChildCount());
		assertEquals(List.of("Find Us", "Request Appointment"), Host.texts(menu.getChildAt(0)));
		assertEquals(List.of("Contact Lakeside Dental", "Our Website"), Host.texts(menu.getChildAt(1)));
		assertEquals(List.of("My Family"), Host.texts(menu.getChildAt(10)));
		assertNotNull(((ImageView) menu.getChildAt(8).findViewById(R.id.icon1)).getDrawable());
		assertNotNull(((ImageView) menu.getChildAt(1).findViewById(R.id.icon2)).getDrawable());

		// Clears the home extension, ages the quick-fill message by six days, zeroes the emergency
		// send value, drops doctor and social specials and blanks treatment descriptions; the
		// relaunch passes shouldUpdateData false so no sync overwrites these edits.
		sql("UPDATE clients SET home_ext = ''", "UPDATE messages SET post_time = post_time - 6 * 86400000 WHERE push_type = 0",
				"UPDATE content SET content = '0' WHERE content_key = 'EMERGENCY_SEND_VALUE'",
				"DELETE FROM specials WHERE type IN ('doctor', 'social')", "UPDATE treatments SET description = ''");
		main = launch(false);
		// After these edits the quick-access bar is gone, the aged message is deleted from the
		// table, and only the special's push row is left.
		assertEquals(View.GONE, main.findViewById(R.id.fastMenuContainer).getVisibility());
		assertEquals(List.of("1"), rows("SELECT push_type FROM messages"));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.push_notification_section)).getChildCount());
		List<String> items = Host.texts(main.findViewById(R.id.main_menu_layout));
		// The titles of all rows together number 17 here, and the four whose data was cleared must
		// not appear.
		assertEquals(17, items.size());
		for (String gone : new String[] {"Pain Center", "Our Services", "Our Doctors", "Social Media"}) {
			assertFalse(gone, items.contains(gone));
		}
	}

	@Test
	public void pushRowsCloseAndOpenTheirSpecial() {
		// Child 2 of the quick-fill row is the control that dismisses it; the click deletes that
		// message and removes the row from the section.
		launch(true);
		ViewGroup push = main.findViewById(R.id.push_notification_section);
		((View) Host.find(push, "We have an opening tomorrow at 10:30 am. Call us to take it!").getParent()).findViewById(2).performClick();
		assertEquals(List.of("1"), rows("SELECT push_type FROM messages"));
		assertEquals(1, push.getChildCount());

		// The static flag is shared by every MobileDentist, so it is set explicitly; with it false
		// the push is expected to ask for an update, seen in doUpdate and in the version array
		// AccountProcessing receives.
		MobileDentist.specialsUpdated = false;
		push.getChildAt(0).findViewById(1).performClick();
		// performClick only records the start; settling opens SpecialList and runs whatever it
		// starts in turn.
		host.settle();
		Intent list = host.sent("SpecialList");
		assertEquals(1, list.getIntExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", 0));
		assertTrue(list.getBooleanExtra("doUpdate", false));
		assertArrayEquals(new String[] {"special"}, host.sent("AccountProcessing").getStringArrayExtra("version"));
		// The chain is expected to end on WebContent carrying the special's HTML.
		assertTrue(host.sent("WebContent").getStringExtra("htmlContent").contains("<h3>New Patient Exam and Cleaning: $99</h3>"));
	}

	@Test
	public void mapOpensTheOnlyOfficeOrTheOneChosen() {
		launch(true);
		// The first quick-access button is Map; with more than one location stored it opens
		// SelectLocation.
		main.findViewById(R.id.fastMenu1).performClick();
		host.settle();
		SelectLocation select = host.find(SelectLocation.class);
		assertEquals("Select a location for directions", Host.texts(select.findViewById(R.id.selectLocationTitle)).get(0));
		ListView locations = select.findViewById(R.id.selectLocationList);
		// Makes the shadow create the list's item views so performItemClick at position 1 acts on
		// the second location, Westbrook.
		shadowOf(locations).populateItems();
		locations.performItemClick(null, 1, 1);
		host.settle();
		// The map query joins name, street, city, state and zip with plus signs, at zoom 15.
		assertView("geo:0,0?q=Westbrook Office+45 Main Street+Westbrook+ME+04092&z=15");

		// With one location left, Find Us skips the chooser and sends the map intent directly.
		sql("DELETE FROM locations WHERE location_id = 2");
		tap("Find Us");
		assertView("geo:0,0?q=Harbor Street Office+120 Harbor Street+Portland+ME+04101&z=15");
	}

	@Test
	public void websiteAccountAndScreensOutsideThisAppGetTheirIntents() {
		launch(true);
		tap("Our Website");
		assertView("https://lakeside-dental.example.com");
		tap("My Account");
		assertTrue(host.sent("AccountEdit").getBooleanExtra("shouldUpdateData", false));
		// Each pair is a menu title and the simple name of the screen its tap should start, always
		// with accountID 1.
		String[][] targets = {{"Treatment Planner", "Treatments"}, {"Facebook", "FacebookStart"}, {"Our Services", "Services"},
				{"Give Feedback", "FeedbackBegin"}, {"Pay My Bill", "BillPayStart"}, {"Photo Consult", "TakePhoto"}};
		for (String[] t : targets) {
			tap(t[0]);
			assertEquals(t[1], 1, host.sent(t[1]).getIntExtra("accountID", 0));
		}
		Intent pay = host.sent("BillPayStart");
		// The three extras are compared as one list: quickPayKey 1, payPlanKey 1 and menuID 19.
		assertEquals(List.of(1, 1, 19), List.of(pay.getIntExtra("quickPayKey", 0), pay.getIntExtra("payPlanKey", 0), pay.getIntExtra("menuID", 0)));
		assertEquals("EmergencyComments", host.sent("TakePhoto").getStringExtra("nextIntent"));

		// A blank website, kept by relaunching without a sync, makes the website tap show an
		// alert; the count of started intents is taken first so assertAlert can prove nothing was
		// sent.
		sql("UPDATE clients SET website = ''");
		main = launch(false);
		int sent = host.started.size();
		tap("Our Website");
		assertAlert("Could not open website.", sent);
	}

	@Test
	public void contactPageMailsTheContact() throws Exception {
		launch(true);
		// The third quick-access button opens the contact's page in WebContent, with a tel link on
		// the left.
		main.findViewById(R.id.fastMenu3).performClick();
		host.settle();
		Intent page = host.sent("WebContent");
		assertTrue(page.getStringExtra("htmlContent").contains("<h3>Erin Walsh</h3>"));
		assertTrue(page.getStringExtra("htmlContent").contains("contact_mo_1.png"));
		assertEquals("tel:207-555-0142", page.getStringExtra("leftContent"));

		// The right button opens SendEmail for the stored contact.
		host.find(WebContent.class).findViewById(R.id.btnRight).performClick();
		host.settle();
		SendEmail email = host.find(SendEmail.class);
		((EditText) email.findViewById(R.id.inpMessage)).setText("Can I come in on Friday?");
		email.findViewById(R.id.btnSend).performClick();
		// The send's result is not ready after the click, so the loop sleeps 20 ms and idles the
		// main looper until an alert exists, at most 200 times, about four seconds.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Your message has been sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("frontdesk@lakeside-dental.example.com", Host.server().outbox().get(0).get("To"));
		assertEquals("Can I come in on Friday?", Host.server().outbox().get(0).get("Data"));

		// With no contact stored, the contact list opens.
		sql("DELETE FROM contacts");
		main.findViewById(R.id.fastMenu3).performClick();
		host.settle();
		assertEquals(1, host.sent("Contact").getIntExtra("accountID", 0));
	}

	@Test
	public void hoursAndDoctorsOpenTheirPages() {
		launch(true);
		// The hours page carries a left button titled Call Our Office that dials the support
		// phone.
		tap("Office Hours");
		Intent hours = host.sent("WebContent");
		assertTrue(hours.getStringExtra("htmlContent").contains("Friday: 8:00 am - 1:00 pm"));
		assertEquals("Call Our Office", hours.getStringExtra("leftTitle"));
		assertEquals("tel:207-555-0142", hours.getStringExtra("leftContent"));
		tap("Our Doctors");
		assertEquals("doctor", host.sent("SpecialList").getStringExtra("tableName"));
		// Both doctors in the synced data are listed, so Our Doctors opens SpecialList on the
		// doctor table.
		assertEquals(2, ((ListView) host.find(SpecialList.class).findViewById(R.id.item_list)).getCount());

		// With hours and phone blank the page falls back to a fixed sentence and drops the left
		// button; with one doctor left, Our Doctors opens that doctor's page directly.
		sql("UPDATE clients SET hours = '', support_phone = ''", "DELETE FROM specials WHERE type = 'doctor' AND special_id = 1");
		tap("Office Hours");
		hours = host.sent("WebContent");
		assertTrue(hours.getStringExtra("htmlContent").contains("Please contact us for availability."));
		assertNull(hours.getStringExtra("leftTitle"));
		tap("Our Doctors");
		assertTrue(host.sent("WebContent").getStringExtra("htmlContent").contains("<h3>Dr. Samuel Okafor, DDS</h3>"));
	}

	@Test
	public void listsOpenSpecialListAndASingleLinkItsAddress() {
		launch(true);
		// Set explicitly because the static value is shared by every MobileDentist.
		MobileDentist.specialsUpdated = true;
		String[][] lists = {{"Specials", "special"}, {"Dental Health", "education"}, {"Social Media", "social"}};
		for (String[] l : lists) {
			tap(l[0]);
			assertEquals(l[1], host.sent("SpecialList").getStringExtra("tableName"));
		}
		// Checked on the last list opened, Social Media.
		assertTrue(host.sent("SpecialList").getBooleanExtra("contentIsUrl", false));
		tap("Helpful Links");
		assertEquals(17, host.sent("SpecialList").getIntExtra("menuID", 0));
		assertEquals(2, ((ListView) host.find(SpecialList.class).findViewById(R.id.item_list)).getCount());

		// With one link left, Helpful Links opens its address with ACTION_VIEW instead of a list.
		sql("DELETE FROM specials WHERE type = 'links' AND special_id = 2");
		tap("Helpful Links");
		assertView("https://lakeside-dental.example.com/insurance");
	}

	@Test
	public void alignerPicksItsScreenByDueDates() {
		launch(true);
		// next_change values are in seconds: past is one hour ago and future is past + 7200, one
		// hour ahead.
		long past = System.currentTimeMillis() / 1000 - 3600, future = past + 7200;
		// Rows accumulate: none gives AlignerStart, a future change gives AlignerList, a due
		// change at 2 of 10 gives AlignerChange, and a due change at 10 of 10 gives AlignerFinish.
		String[][] steps = {{"", "AlignerStart"}, {"(7, 5, 10, " + future + ")", "AlignerList"},
				{"(8, 2, 10, " + past + ")", "AlignerChange"}, {"(9, 10, 10, " + past + ")", "AlignerFinish"}};
		for (String[] step : steps) {
			if (!step[0].isEmpty()) {
				sql("INSERT INTO aligners (aligner_id, current_aligner, total_aligners, next_change) VALUES " + step[0]);
			}
			tap("My Aligners");
			// Compares the full class name of the newest started intent, whatever class it was.
			assertEquals(host.started.get(host.started.size() - 1).getComponent().getClassName(), "com.brineto.dental." + step[1]);
		}
		Intent finish = host.sent("AlignerFinish");
		// AlignerFinish receives 8 as current and 9 as next, the aligner_id values of the last two
		// inserted rows.
		assertEquals(List.of(8, 9), List.of(finish.getIntExtra("alignerCurrent", 0), finish.getIntExtra("alignerNext", 0)));
		assertTrue(host.sent("AlignerChange").getBooleanExtra("allignerDoChange", false));
	}

	@Test
	public void painCenterClearsTeethAndAccountFeaturesNeedTheAgreement() {
		launch(true);
		// A stored tooth lets the test show that Pain Center empties the teeth table before
		// opening EmergencyTeeth.
		sql("INSERT INTO teeth (tooth) VALUES ('14')");
		tap("Pain Center");
		assertNotNull(host.sent("EmergencyTeeth"));
		assertEquals(List.of(), rows("SELECT tooth FROM teeth"));

		// Taken before the three refused actions; each alert must leave the count unchanged.
		int sent = host.started.size();
		main.findViewById(R.id.fastMenu2).performClick();
		assertAlert("Please register with Lakeside Dental first.", sent);
		for (String title : new String[] {"Refer a Friend", "My Family"}) {
			tap(title);
			assertAlert("Please register with Lakeside Dental first.", sent);
		}

		// With the agreement set and a second account added, the same actions open their screens;
		// Request Appointment offers two choices and asks to select a member.
		sql("UPDATE accounts SET agreement = 1", "INSERT INTO accounts (name, account_key) VALUES ('Sam', 'demo')");
		tap("Request Appointment");
		Intent choice = host.sent("ChoiceScreen");
		assertArrayEquals(new String[] {"RequestAptTreatment", "RequestAptSchedule"}, choice.getStringArrayExtra("choiceIntents"));
		assertTrue(choice.getBooleanExtra("selectMember", false));
		tap("Refer a Friend");
		assertArrayEquals(new String[] {"ReferralFind", "ReferralEdit"}, host.sent("ChoiceScreen").getStringArrayExtra("choiceIntents"));
		tap("My Family");
		assertEquals(1, host.sent("AccountSelect").getIntExtra("accountID", 0));
	}

	@Test
	public void alignerNoticeOpensItsScreenWithoutAnUpdate() {
		// Both rows have a next_change of 1, far in the past, so both are due.
		sql("INSERT INTO aligners (aligner_id, current_aligner, total_aligners, next_change) VALUES (7, 5, 10, 1), (8, 10, 10, 1)");
		String[][] notices = {{"7", "AlignerChange"}, {"8", "AlignerFinish"}};
		for (String[] n : notices) {
			// toIntent is AlignerChange each time; the aligner id is the part of the data URI
			// before the dash, and row 8, at 10 of 10, is expected to go to AlignerFinish instead.
			host.open(MobileDentist.class, new Intent().putExtra("toIntent", "AlignerChange").setData(Uri.parse(n[0] + "-1")));
			assertEquals(Integer.parseInt(n[0]), host.sent(n[1]).getIntExtra("alignerCurrent", 0));
		}
		// Opening from a notice sends no AccountProcessing, though the intent does not set
		// shouldUpdateData false.
		assertNull(host.sent("AccountProcessing"));
	}

	@Test
	public void remindersStartAtFourMonthsThenFollowTheFile() throws Exception {
		// Taken before launch so the start time written to the file can be bounded from below.
		long before = System.currentTimeMillis();
		launch(false);
		File file = new File(host.app.getDir("reminder", Context.MODE_PRIVATE), "reminders.txt");
		// The file holds an interval in months and a start time in milliseconds, separated by a
		// comma.
		String[] line = Files.readString(file.toPath()).split(",");
		assertEquals("4", line[0]);
		assertTrue(Long.parseLong(line[1]) >= before);
		// The first launch writes interval 4 and the current time, and schedules the reminder four
		// months later carrying the interval 4.
		assertEquals("4", shadowOf(assertAlarm(Long.parseLong(line[1]), 4).operation).getSavedIntent()
				.getStringExtra("recallReminderInterval"));

		// With the file set to 6 months from 1700000000000, the next launch schedules the alarm
		// six calendar months after that time.
		write(file, "6,1700000000000");
		launch(false);
		assertAlarm(1700000000000L, 6);

		// An interval of 0 leaves no alarm scheduled.
		write(file, "0");
		launch(false);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	/**
	 * Without a sync the intent carries shouldUpdateData false; with one it carries no extras.
	 */
	private MobileDentist launch(boolean sync) {
		main = host.open(MobileDentist.class, sync ? new Intent() : new Intent().putExtra("shouldUpdateData", false));
		return main;
	}

	/** Taps the menu row item with this title. */
	private void tap(String title) {
		((View) Host.find(main.findViewById(R.id.main_menu_layout), title).getParent()).performClick();
		// Settling lets the started screens open, so host.sent and host.find see them.
		host.settle();
	}

	private void assertView(String uri) {
		// Reads the newest recorded intent of any class, so it must be called right after the
		// action under test.
		Intent view = host.started.get(host.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData().toString());
	}

	private void assertAlert(String message, int sent) {
		// The dialog is dismissed after both checks so it is closed before the test goes on.
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(sent, host.started.size());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/**
	 * Takes the next scheduled alarm and expects it at from plus whole calendar months, not a
	 * fixed count of days, aimed at ReminderAlarm.
	 */
	private ScheduledAlarm assertAlarm(long from, int months) {
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(from);
		due.add(Calendar.MONTH, months);
		assertEquals(due.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(ReminderAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm;
	}

	private org.robolectric.shadows.ShadowAlarmManager alarms() {
		// The shadow of the system alarm manager, whose list of scheduled alarms the assertions
		// read.
		return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Overwrites the reminders file entirely before the next launch reads it.
	 */
	private static void write(File file, String text) throws Exception {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/**
	 * Runs each statement in order on the writable database of a new helper, then closes it; a
	 * failing statement throws and ends the test.
	 */
	private void sql(String... statements) {
		DentalDatabase db = new DentalDatabase(host.app);
		for (String s : statements) {
			db.getWritableDatabase().execSQL(s);
		}
		db.close();
	}
}
