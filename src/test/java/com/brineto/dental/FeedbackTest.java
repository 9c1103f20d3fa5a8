/*
 * Walks the feedback survey under Robolectric after a sync from the main screen: each question
 * screen is opened with the extras its predecessor would send, answered, and the intent it starts
 * for the next screen is checked. The answers travel as a string list that grows by one per
 * question, while feedbackID names the next question and -1 marks the end. FeedbackProcessing then
 * emails the questions and answers together and shows FeedbackResults, whose result code 102 is
 * passed back through every open question screen.
 */
package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineto.dental.data.DentalDatabase;
import com.brineto.dental.data.InfoDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own Host with no screens or
	 * intents carried over.
	 */
	private final Host host = new Host();

	/** Syncs as the app does: the main screen asks DataService for the practice's lists. */
	private void sync() {
		host.open(MobileDentist.class, new Intent());
	}

	/** The extras a question screen gets from the screen before it. */
	private static Intent question(int feedbackID, int index, String... answers) {
		// Account 1 and menu 14 are fixed; the index equals the number of answers given so far in
		// every call here except the short list used to test a failure.
		return new Intent().putExtra("accountID", 1).putExtra("menuID", 14).putExtra("feedbackID", feedbackID)
				.putExtra("feedbackIndex", index)
				.putStringArrayListExtra("feedbackAnswerList", new ArrayList<String>(List.of(answers)));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void next(Activity screen, int button) {
		screen.findViewById(button).performClick();
		host.settle();
	}

	/** Opens FeedbackProcessing as the survey's last screen does, the flags reset as every caller does. */
	private FeedbackProcessing process(Intent extras) {
		// Both settings are reset to 0 before every open, so a second run in the same test starts
		// like the first.
		InfoDB idb = new InfoDB(host.app);
		idb.open();
		idb.setSetting("processing", 0);
		idb.setSetting("finished", 0);
		idb.close();
		// The extras are copied into a new intent, so the caller's intent can be passed to another
		// run.
		return host.open(FeedbackProcessing.class, new Intent(extras));
	}

	@Test
	public void eachQuestionAddsItsAnswerAndSendsTheNextQuestionByType() {
		sync();
		FeedbackScale scale = host.open(FeedbackScale.class, question(1, 0));
		assertEquals("How would you rate your last visit?", text(scale, R.id.scaleQuestion));
		((SeekBar) scale.findViewById(R.id.inpScaleBar)).setProgress(3);
		// Progress 3 is sent as "4 out of 5": the bar counts from 0.
		next(scale, R.id.btnScaleNext);
		// Back from the next question, then Next again: the answer is in the list once.
		host.find(FeedbackYesNo.class).finish();
		host.settle();
		next(scale, R.id.btnScaleNext);

		// The yes/no screen gets question 2 at index 1, with account and menu passed through
		// unchanged.
		Intent sent = host.sent("FeedbackYesNo");
		assertEquals(2, sent.getIntExtra("feedbackID", 0));
		assertEquals(1, sent.getIntExtra("feedbackIndex", 0));
		assertEquals(List.of("4 out of 5"), sent.getStringArrayListExtra("feedbackAnswerList"));
		assertEquals(1, sent.getIntExtra("accountID", 0));
		assertEquals(14, sent.getIntExtra("menuID", 0));
		FeedbackYesNo yesNo = host.find(FeedbackYesNo.class);
		assertEquals("Were you seen on time?", text(yesNo, R.id.yesNoQuestion));
		yesNo.findViewById(R.id.chkYes).performClick();
		next(yesNo, R.id.btnYesNoNext);

		// Yes is stored as "Y", and question 3 is a scale again.
		sent = host.sent("FeedbackScale");
		assertEquals(3, sent.getIntExtra("feedbackID", 0));
		assertEquals(List.of("4 out of 5", "Y"), sent.getStringArrayListExtra("feedbackAnswerList"));
		// Leaving the scale untouched at 0 gives "1 out of 5".
		next(host.find(FeedbackScale.class), R.id.btnScaleNext);
		// The last question, left unanswered, ends the survey.
		next(host.find(FeedbackYesNo.class), R.id.btnYesNoNext);

		// Past the last question the end screen gets feedbackID -1, index 4 and an empty string
		// for the unanswered yes/no.
		sent = host.sent("FeedbackEnd");
		assertEquals(-1, sent.getIntExtra("feedbackID", 0));
		assertEquals(4, sent.getIntExtra("feedbackIndex", 0));
		assertEquals(List.of("4 out of 5", "Y", "1 out of 5", ""), sent.getStringArrayListExtra("feedbackAnswerList"));
	}

	@Test
	public void aStoredResponseIsShownAndKeptAsTheAnswer() {
		sync();
		// Responses are written straight into the feedback table: "2" for the scale question and
		// "N" for the yes/no.
		DentalDatabase db = new DentalDatabase(host.app);
		db.getWritableDatabase().execSQL("UPDATE feedback SET response = ? WHERE feedback_id = ?", new Object[] {"2", 1});
		db.getWritableDatabase().execSQL("UPDATE feedback SET response = ? WHERE feedback_id = ?", new Object[] {"N", 2});
		db.close();

		FeedbackScale scale = host.open(FeedbackScale.class, question(1, 0));
		// The stored "2" sets progress 2, sent as "3 out of 5"; the stored "N" checks No and is
		// sent as "N".
		assertEquals(2, ((SeekBar) scale.findViewById(R.id.inpScaleBar)).getProgress());
		next(scale, R.id.btnScaleNext);
		FeedbackYesNo yesNo = host.find(FeedbackYesNo.class);
		assertTrue(((RadioButton) yesNo.findViewById(R.id.chkNo)).isChecked());
		next(yesNo, R.id.btnYesNoNext);

		assertEquals(List.of("3 out of 5", "N"), host.sent("FeedbackScale").getStringArrayListExtra("feedbackAnswerList"));
	}

	@Test
	public void theAnswersAreEmailedToThePracticeAndTheResultsShown() {
		sync();
		process(question(-1, 4, "4 out of 5", "Y", "1 out of 5", ""));

		// One email goes to the practice's appointments address with the subject Feedback; its
		// body gives each question, then its response and a blank line, in question order, the
		// empty answer included.
		List<Map<String, Object>> outbox = Host.server().outbox();
		assertEquals(1, outbox.size());
		assertEquals("appointments@lakeside-dental.example.com", outbox.get(0).get("To"));
		assertEquals("Feedback", outbox.get(0).get("Subject"));
		assertEquals("How would you rate your last visit?\nResponse: 4 out of 5\n\n"
				+ "Were you seen on time?\nResponse: Y\n\n"
				+ "How likely are you to recommend us to a friend?\nResponse: 1 out of 5\n\n"
				+ "Did we answer all of your questions?\nResponse: \n\n", outbox.get(0).get("Data"));
		FeedbackResults results = host.find(FeedbackResults.class);
		assertEquals("Thank you for your feedback!", text(results, R.id.resultText).trim());
		assertEquals("Main Menu", ((Button) results.findViewById(R.id.btnContinue)).getText().toString());

		// Fewer answers than questions: nothing is sent, and the error is logged.
		process(question(-1, 1, "4 out of 5"));
		// The outbox still holds only the first email, and FeedbackService has logged at least one
		// error.
		assertEquals(1, Host.server().outbox().size());
		assertTrue(ShadowLog.getLogsForTag("FeedbackService").stream().anyMatch(l -> l.type == Log.ERROR));
	}

	@Test
	public void theResultsReturn102ByMainMenuOrBackWhichClosesTheSurvey() {
		sync();
		// Starting at question 3 with two answers, two Next clicks reach the end screen.
		host.open(FeedbackScale.class, question(3, 2, "4 out of 5", "Y"));
		next(host.find(FeedbackScale.class), R.id.btnScaleNext);
		FeedbackYesNo last = host.find(FeedbackYesNo.class);
		next(last, R.id.btnYesNoNext);
		Intent end = host.sent("FeedbackEnd");

		// Back on the results finishes FeedbackProcessing with 102; the Main Menu button does the
		// same and also closes the results.
		FeedbackProcessing processing = process(end);
		host.find(FeedbackResults.class).onBackPressed();
		host.settle();
		assertTrue(processing.isFinishing());
		assertEquals(102, shadowOf(processing).getResultCode());

		processing = process(end);
		next(host.find(FeedbackResults.class), R.id.btnContinue);
		assertNull(host.find(FeedbackResults.class));
		assertEquals(102, shadowOf(processing).getResultCode());

		// FeedbackEnd hands the 102 down; every question screen passes it on and closes.
		shadowOf(last).receiveResult(end, 102, null);
		// A single 102 delivered to the last question screen closes both question screens that are
		// still open.
		host.settle();
		assertNull(host.find(FeedbackYesNo.class));
		assertNull(host.find(FeedbackScale.class));
	}
}
