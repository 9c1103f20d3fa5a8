/*
 * Drives the patient forms flow: FormsInit creates or checks a password, WebForm shows one synced
 * page per step, and FormsMenu lists a completed package. Before each test the app syncs and the
 * main account is given the patient's details. The tests press the native buttons, feed the page's
 * replies through the WebChromeClient's onJsAlert, and read what WebForm last loaded as a
 * javascript: URL. Answers are saved to a per-account .dat file, and the tests check both the JSON
 * handed back to the page and that the file's raw bytes don't contain it as plain text.
 */
package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.items.AccountItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Patient forms on the pages synced from the stand-in (package "newpatient": index.html, then
 * history.html). No JavaScript runs under Robolectric, so each test gives WebForm the alerts the
 * page would send, through WebForm's own WebChromeClient.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	/**
	 * Tests use "tooth-24", which differs, to reach the mismatch and wrong-password paths.
	 */
	static final String PASS = "tooth-42";
	/**
	 * What the first page returns: the patient's details, with NextSection naming history.html,
	 * which WebForm opens next at index 1.
	 */
	static final String PAGE0 = "{\"Patient\":{\"FirstName\":\"Ann\",\"LastName\":\"O'Neil\",\"Email\":\"ann@example.com\","
			+ "\"PhoneNumber\":\"207-555-0100\",\"Gender\":\"Female\",\"BirthMonth\":\"04\",\"BirthDay\":\"09\","
			+ "\"BirthYear\":\"1990\"},\"NextSection\":\"history.html\"}";
	/**
	 * What the second page returns; its empty NextSection ends the form.
	 */
	static final String PAGE1 = "{\"Info\":{\"Physician\":\"\",\"Medications\":\"\",\"Allergies\":\"none\","
			+ "\"HeartCondition\":\"N\",\"Diabetes\":\"N\",\"Pregnant\":\"N\",\"Concerns\":\"\"},\"NextSection\":\"\"}";

	Host host;
	/**
	 * The file that holds account 1's newpatient answers, under user_1 in the private formdata
	 * directory.
	 */
	File dat;

	/** Syncs from the stand-in; the main account holds the details the patient entered. */
	@Before
	public void sync() {
		host = new Host();
		host.open(MobileDentist.class, new Intent());
		AccountDB adb = new AccountDB(host.app);
		adb.open();
		// Gives the main account the details the first page is prefilled with, including the
		// apostrophe in O'Neil, which must come through the JavaScript string escaping intact.
		adb.updateAccount(new AccountItem(1, "Ann O'Neil", "ann@example.com", "207-555-0100",
				"#", true, true, 1, 0, "Ann", "O'Neil", "", 0, 1, 1));
		adb.close();
		dat = new File(host.app.getDir("formdata", Context.MODE_PRIVATE), "formdata/user_1/newpatient.dat");
	}

	FormsInit openForms() {
		return host.open(FormsInit.class, new Intent().putExtra("accountID", 1));
	}

	String label(FormsInit init) {
		return ((TextView) init.findViewById(R.id.lblPass)).getText().toString();
	}

	/**
	 * Fills both password fields, then taps Next; repass is left empty when only one field is
	 * shown.
	 */
	void next(FormsInit init, String pass, String repass) {
		((EditText) init.findViewById(R.id.inpPass)).setText(pass);
		((EditText) init.findViewById(R.id.inpRePass)).setText(repass);
		init.findViewById(R.id.btnNext).performClick();
		host.settle();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Creates the password; returns the WebForm that opens. */
	WebForm create() {
		next(openForms(), PASS, PASS);
		return host.find(WebForm.class);
	}

	static WebView web(WebForm form) {
		return (WebView) form.findViewById(R.id.webForm);
	}

	static String lastUrl(WebForm form) {
		return shadowOf(web(form)).getLastLoadedUrl();
	}

	/** The argument of the page's last setContent call, with the JS string escapes undone. */
	static JSONObject setContent(WebForm form) throws Exception {
		// Takes the text after the 23-character prefix javascript:setContent(' and before the
		// closing '), then drops each backslash before a character, so \' becomes '.
		String url = lastUrl(form);
		assertTrue(url, url.startsWith("javascript:setContent('") && url.endsWith("')"));
		return new JSONObject(url.substring(23, url.length() - 2).replaceAll("\\\\(.)", "$1"));
	}

	/** The page sends this alert, as alert(validate()) or alert(getContent()) would. */
	static void pageAlerts(WebForm form, String message) {
		// Calls WebForm's own chrome client as the WebView would for alert(message); the JsResult
		// callback does nothing, and true means WebForm handled the alert.
		assertTrue(shadowOf(web(form)).getWebChromeClient().onJsAlert(web(form), "file:///page", message,
				new JsResult(r -> { })));
	}

	/** Next on the page: validate() passes, then getContent() gives content. */
	void submit(WebForm form, String content) {
		// Next first asks the page to validate and, on "true", asks for its content; both loaded
		// URLs are checked in that order.
		form.findViewById(R.id.btnNext).performClick();
		assertEquals("javascript:alert(validate())", lastUrl(form));
		pageAlerts(form, "true");
		assertEquals("javascript:alert(getContent())", lastUrl(form));
		pageAlerts(form, content);
		host.settle();
	}

	@Test
	public void createPasswordSavesThePatientEncryptedAndOpensTheFirstPage() throws Exception {
		// An account without a password sees the create title and no reset button.
		FormsInit init = openForms();
		assertEquals("Create Your Password", label(init));
		assertEquals(View.GONE, init.findViewById(R.id.btnReset).getVisibility());

		next(init, "", "");
		assertEquals("Please provide a password.", alert());
		next(init, PASS, "tooth-24");
		assertEquals("Your passwords do not match.", alert());
		// The patient can't be saved (a folder stands where the file goes): no form opens.
		File userInfo = new File(dat.getParentFile(), "userInfo.dat");
		// A directory named userInfo.dat in the account's folder makes the save fail; once it is
		// removed, the same password succeeds.
		assertTrue(userInfo.mkdirs());
		next(init, PASS, PASS);
		assertEquals("Your information could not be saved. Please try again.", alert());
		assertNull(host.sent("WebForm"));
		assertTrue(userInfo.delete());

		next(init, PASS, PASS);
		// WebForm opens index.html at index 0 with the password in its intent.
		Intent web = host.sent("WebForm");
		assertEquals(1, web.getIntExtra("accountID", 0));
		assertEquals("newpatient", web.getStringExtra("formPackageName"));
		assertEquals(0, web.getIntExtra("formIndex", -1));
		assertEquals("index.html", web.getStringExtra("formPageName"));
		assertEquals(PASS, web.getStringExtra("formPass"));
		assertTrue(dat.isFile());
		// The name must not show in the file's raw bytes; ISO-8859-1 maps every byte to one
		// character, so no byte is lost in this check.
		assertFalse(new String(Files.readAllBytes(dat.toPath()), StandardCharsets.ISO_8859_1).contains("Neil"));
		// The first page is prefilled from the main account.
		assertEquals("Ann", setContent(host.find(WebForm.class)).getJSONObject("Patient").getString("FirstName"));
	}

	@Test
	public void enterPasswordOpensTheUnfinishedFormAndRefusesAWrongOne() {
		create();
		FormsInit init = openForms();
		assertEquals("Enter Your Password", label(init));
		assertEquals(View.GONE, init.findViewById(R.id.repassHolder).getVisibility());
		// Counting started intents shows that the wrong password starts nothing and the right one
		// starts exactly one WebForm.
		int sent = host.started.size();

		next(init, "tooth-24", "");
		assertEquals("Your password could not be verified. If you have forgotten your password, you may reset it.", alert());
		assertEquals(sent, host.started.size());

		next(init, PASS, "");
		Intent web = host.sent("WebForm");
		assertEquals(sent + 1, host.started.size());
		assertEquals("index.html", web.getStringExtra("formPageName"));
		assertEquals(PASS, web.getStringExtra("formPass"));
		assertEquals(1, web.getIntExtra("accountID", 0));
	}

	@Test
	public void resetAsksThenDeletesTheAccountsFormData() {
		create();
		FormsInit init = openForms();
		init.findViewById(R.id.btnReset).performClick();
		// The confirmation dialog is kept so its positive button can be pressed; that removes the
		// account's whole folder and returns the screen to create mode with the second field
		// shown.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert().startsWith("This will reset all of your information"));
		assertTrue(dat.isFile());

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(dat.getParentFile().exists());
		assertEquals("Create Your Password", label(init));
		assertEquals(View.VISIBLE, init.findViewById(R.id.repassHolder).getVisibility());
	}

	@Test
	public void aPageIsSavedAndTheNextSectionOpens() throws Exception {
		WebForm first = create();
		// The page comes from the synced package, its script from the synced common files.
		String page = shadowOf(web(Robolectric.buildActivity(WebForm.class, host.sent("WebForm")).create().get()))
				.getLastLoadedUrl();
		// A second WebForm built from the same intent shows its first load: a file URL into the
		// synced forms directory.
		File forms = host.app.getDir("forms", Context.MODE_PRIVATE);
		assertEquals("file://" + forms + "/pages/newpatient/index.html", page);
		assertTrue(new File(forms, "pages/newpatient/index.html").isFile() && new File(forms, "common/form.js").isFile());
		JSONObject content = setContent(first);
		// Section already holds one entry with the account's email before the page is submitted.
		assertEquals("O'Neil", content.getJSONObject("Patient").getString("LastName"));
		assertEquals("ann@example.com", content.getJSONArray("Section").getJSONObject(0).getString("Email"));

		// An invalid page answers with its message: nothing is asked for or saved.
		first.findViewById(R.id.btnNext).performClick();
		pageAlerts(first, "Please fill in: Birth year");
		// The last load is still the validate call, so the page was never asked for its content.
		assertEquals("javascript:alert(validate())", lastUrl(first));
		// Content that is not JSON is neither saved nor followed.
		submit(first, "not json");
		assertFalse(first.isFinishing());

		// Valid content finishes this page and opens history.html at index 1 with the same
		// password; Section then holds the one saved page, and the file does not show 1990 in its
		// raw bytes.
		submit(first, PAGE0);
		assertTrue(first.isFinishing());
		WebForm second = host.find(WebForm.class);
		assertEquals(1, second.getIntent().getIntExtra("formIndex", 0));
		assertEquals("history.html", second.getIntent().getStringExtra("formPageName"));
		assertEquals(PASS, second.getIntent().getStringExtra("formPass"));
		JSONArray saved = setContent(second).getJSONArray("Section");
		assertEquals(1, saved.length());
		assertEquals("1990", saved.getJSONObject(0).getString("BirthYear"));
		assertFalse(new String(Files.readAllBytes(dat.toPath()), StandardCharsets.ISO_8859_1).contains("1990"));

		// Nothing the patient entered reaches the system log, nor when the password opens the form again.
		next(openForms(), PASS, "");
		// Scans every captured log line for the birth year.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("1990"));
		}
	}

	@Test
	public void theLastPageCompletesTheFormAndTheMenuOpensIt() throws Exception {
		// Submitting both pages, the second with an empty NextSection, closes WebForm and leaves
		// FormsMenu open for account 1.
		submit(create(), PAGE0);
		submit(host.find(WebForm.class), PAGE1);

		FormsMenu menu = host.find(FormsMenu.class);
		assertNotNull(menu);
		assertNull(host.find(WebForm.class));
		assertEquals(1, menu.getIntent().getIntExtra("accountID", 0));
		// The menu lists the single completed package; tapping it reopens the form at index.html
		// with both saved sections in page order.
		ListView list = (ListView) menu.findViewById(R.id.item_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("New Patient Registration", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		WebForm again = host.find(WebForm.class);
		assertEquals("index.html", again.getIntent().getStringExtra("formPageName"));
		assertEquals(1, again.getIntent().getIntExtra("accountID", 0));
		JSONArray saved = setContent(again).getJSONArray("Section");
		assertEquals("Ann", saved.getJSONObject(0).getString("FirstName"));
		assertEquals("none", saved.getJSONObject(1).getString("Allergies"));

		// The completed form: the right password now opens the menu.
		int menus = host.started.size();
		next(openForms(), PASS, "");
		assertEquals(menus + 1, host.started.size());
		assertEquals(1, host.sent("FormsMenu").getIntExtra("accountID", 0));
		assertTrue(host.started.get(menus).getComponent().getClassName().endsWith(".FormsMenu"));
	}
}
