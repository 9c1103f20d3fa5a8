package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brineto.dental.data.BillingDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.items.BillingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Its last four digits reappear in the masked number Review receives.
	 */
	private static final String CARD = "4111111111111111";
	private final Host host = new Host();

	@Test
	public void howMuchShowsTheAmountRefusesZeroAndSendsCreditCardTheItem() throws Exception {
		// A stored lastAmount of 1234.5 is what HowMuch shows on opening, formatted as 1,234.50.
		BillingItem saved = new BillingItem();
		saved.lastAmount = "1234.5";
		BillingDB bdb = new BillingDB(host.app);
		bdb.open();
		bdb.saveBilling(saved);
		bdb.close();
		HowMuch how = host.open(HowMuch.class, pay(R.string.PAY_SUBMIT_PAYMENT, item()));
		EditText amount = how.findViewById(R.id.inp_how_Much);
		assertEquals("1,234.50", amount.getText().toString());

		// A zero amount brings an alert and sends no CreditCard intent.
		amount.setText("0");
		click(how.findViewById(R.id.btn_How_Much));
		assertEquals("Enter an amount greater than zero.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(host.sent("CreditCard"));

		// The typed "$1,075.5" is normalised: the field shows 1,075.50, and both the stored item
		// and the one sent to CreditCard hold 1075.5.
		amount.setText("$1,075.5");
		click(how.findViewById(R.id.btn_How_Much));
		assertEquals("1,075.50", amount.getText().toString());
		assertEquals("1075.5", stored().lastAmount);
		Intent card = host.sent("CreditCard");
		assertEquals(host.app.getString(R.string.PAY_SUBMIT_PAYMENT), card.getStringExtra("processType"));
		assertEquals("quickpay,", card.getStringExtra("paymentType"));
		assertEquals("1075.5", billing(card).lastAmount);
		assertEquals("pat@example.com", billing(card).email);
	}

	@Test
	public void quickPaymentGoesFromHowMuchThroughQuickCommentAndReviewToItsResult() throws Exception {
		sync();
		BillingItem b = item();
		// Saving the card stores billingKey "quickpay,", which the quick payment below relies on.
		assertTrue(run(card(pay(R.string.PAY_SUBMIT_SAVE_CARD, b), "01/28")).contains("Card Saved!"));
		assertEquals("quickpay,", stored().billingKey);

		HowMuch how = host.open(HowMuch.class, pay(R.string.PAY_SUBMIT_QUICK_PAYMENT, b));
		((EditText) how.findViewById(R.id.inp_how_Much)).setText("40");
		click(how.findViewById(R.id.btn_How_Much));
		QuickComment quick = host.find(QuickComment.class);
		// The amount typed in HowMuch travels to QuickComment inside the billing item.
		assertEquals("40", billing(host.sent("QuickComment")).lastAmount);
		((EditText) quick.findViewById(R.id.inp_Payment_Notes)).setText("June cleaning");
		click(quick.findViewById(R.id.btn_Billing_Next));
		assertEquals("June cleaning", stored().quickNotes);
		assertEquals(host.app.getString(R.string.PAY_REQUEST_PAYMENT), host.sent("PaymentProcessing").getStringExtra("processType"));

		// the stored card comes back into the billing item that Review gets
		Intent review = host.sent("Review");
		BillingItem filled = billing(review);
		assertEquals("XXXXXXXXXXXX1111", filled.cardNumber);
		assertEquals("01/28", filled.cardExp);
		assertEquals("Pat", filled.firstName);
		assertEquals("04101", filled.zip);
		assertEquals("40", filled.lastAmount);
		assertEquals(host.app.getString(R.string.PAY_SUBMIT_QUICK_PAYMENT), review.getStringExtra("processType"));

		// the results screen's button unwinds the whole chain with 102
		click(host.find(RequestAptResults.class).findViewById(R.id.btnContinue));
		assertNull(host.find(PaymentProcessing.class));
		assertNull(host.find(QuickComment.class));
		assertNull(host.find(HowMuch.class));
		// Unwinding closes each screen in the chain with result code 102, down to HowMuch.
		assertEquals(102, shadowOf(how).getResultCode());

		// Review submits the quick payment with what it was given
		String shown = run(new Intent().putExtras(review));
		Map<String, Object> charge = Host.server().charges().get(0);
		assertEquals("quickpay", charge.get("Type"));
		assertEquals("40.00", charge.get("Amount"));
		assertTrue(shown, shown.startsWith("Payment Successful"));
		assertTrue(shown, shown.endsWith("Transaction #: " + charge.get("TransactionID")));
	}

	@Test
	public void singlePaymentChargesTheCardAndARefusedCardIsNotCharged() throws Exception {
		sync();
		// The item's amount of 25.00 is charged once as a single payment.
		String shown = run(card(pay(R.string.PAY_SUBMIT_PAYMENT, item()), "01/28"));
		Map<String, Object> charge = Host.server().charges().get(0);
		assertEquals("single", charge.get("Type"));
		assertEquals("25.00", charge.get("Amount"));
		assertTrue(shown, shown.startsWith("Payment Successful"));
		assertTrue(shown, shown.endsWith("Transaction #: " + charge.get("TransactionID")));

		// A different card number is refused; the charge count stays at 1.
		shown = run(card(pay(R.string.PAY_SUBMIT_PAYMENT, item()), "01/28").putExtra("creditCardNumber", "4111111111111112"));
		assertTrue(shown, shown.contains("Your payment has not been processed."));
		assertEquals(1, Host.server().charges().size());
	}

	@Test
	public void planIsSetUpVerifiedShownCancelledAndReset() throws Exception {
		sync();
		BillingItem b = item();
		// A plan of 600 over 6 payments charges its first instalment, 600 / 6 = 100.00, and stores
		// billingKey "planpay,".
		b.paymentType = "planpay";
		b.lastAmount = "600";
		b.numberOfPayments = 6;
		assertTrue(run(card(pay(R.string.PAY_SUBMIT_PLAN_PAYMENT, b), "01/28")).contains("Your payment plan has been processed."));
		assertEquals("100.00", Host.server().charges().get(0).get("Amount"));
		assertEquals("planpay,", stored().billingKey);

		// The item is given "quickpay,"; a successful PIN check stores the key as
		// "quickpay,planpay,".
		b.billingKey = "quickpay,";
		assertTrue(run(pay(R.string.PAY_REQUEST_VALID_PIN, b)).startsWith("Verification Successful"));
		assertEquals("quickpay,planpay,", stored().billingKey);

		// Requesting the plan opens Review with its status, count, total and the payments list as
		// JSON.
		run(pay(R.string.PAY_REQUEST_PLAN_PAYMENT, b));
		Intent review = host.sent("Review");
		BillingItem plan = billing(review);
		assertEquals(host.app.getString(R.string.PAY_REQUEST_PLAN_PAYMENT), review.getStringExtra("processType"));
		assertEquals("Active", plan.status);
		assertEquals(6, plan.numberOfPayments);
		assertEquals("600.00", plan.amount);
		assertTrue(plan.payments, plan.payments.contains("\"Amount\":\"100.00\""));

		// Cancelling removes the plan's key, leaving "quickpay,".
		assertTrue(run(pay(R.string.PAY_CANCEL_PLAN_PAYMENT, stored())).startsWith("Payment Plan Canceled"));
		assertEquals("quickpay,", stored().billingKey);

		// Resetting removes the plan and blanks the stored email, after which the PIN no longer
		// verifies.
		String shown = run(pay(R.string.PAY_SUBMIT_RESET, stored()));
		assertEquals("Account Reset Results\n\nYour payment plan has been removed from our system.", shown);
		assertEquals("", stored().email);
		assertTrue(run(pay(R.string.PAY_REQUEST_VALID_PIN, b)).startsWith("Verification Failed"));
	}

	@Test
	public void cardDateWithoutSlashSendsNothingAndAWrongPinIsRefused() throws Exception {
		sync();
		BillingItem b = item();
		b.numberOfPayments = 6;
		// An expiry without a slash sends nothing for either save or plan, so no result, no
		// charge, and the PIN fails since nothing was saved.
		assertEquals("Results\n\nNo result is available.", run(card(pay(R.string.PAY_SUBMIT_SAVE_CARD, b), "0128")));
		assertEquals("Results\n\nNo result is available.", run(card(pay(R.string.PAY_SUBMIT_PLAN_PAYMENT, b), "0128")));
		assertTrue(Host.server().charges().isEmpty());
		assertTrue(run(pay(R.string.PAY_REQUEST_VALID_PIN, b)).startsWith("Verification Failed"));

		// Once the card is saved with a valid date, a PIN other than 4321 is still refused.
		assertTrue(run(card(pay(R.string.PAY_SUBMIT_SAVE_CARD, b), "01/28")).startsWith("Card Saved!"));
		b.pin = 1111;
		assertTrue(run(pay(R.string.PAY_REQUEST_VALID_PIN, b)).startsWith("Verification Failed"));
	}

	@Test
	public void aServerThatCannotBeReachedFailsThePlanRequestAndOpensNoReview() throws Exception {
		sync();
		Host.stopServer();
		assertEquals("Plan Results\n\nYour plan information could not be retrieved.", run(pay(R.string.PAY_REQUEST_PLAN_PAYMENT, item())));
		run(pay(R.string.PAY_REQUEST_PAYMENT, item()));
		assertNull(host.sent("Review"));
	}

	@Test
	public void planPayStartShowsItsContentAndTheLeftButtonSendsQuickPin() throws Exception {
		BillingItem b = item();
		// PlanPayStart loads htmlContent into its web view and shows leftTitle on its button.
		Intent intent = pay(R.string.PAY_REQUEST_PLAN_PAYMENT, b).putExtra("htmlContent", "<p>Spread your bill</p>").putExtra("leftTitle", "Continue");
		PlanPayStart start = host.open(PlanPayStart.class, intent);
		assertEquals("<p>Spread your bill</p>", shadowOf((WebView) start.findViewById(R.id.billPaySplash)).getLastLoadDataWithBaseURL().data);
		assertEquals(List.of("Continue"), Host.texts(start.findViewById(R.id.btnMenu)));

		// Without a plan key the left button starts QuickPin to submit a plan, storing paymentType
		// planpay and a lastAmount of "0".
		click(start.findViewById(R.id.btnLeft));
		Intent pin = host.sent("QuickPin");
		assertEquals(host.app.getString(R.string.PAY_SUBMIT_PLAN_PAYMENT), pin.getStringExtra("processType"));
		assertEquals("planpay", billing(pin).paymentType);
		assertEquals("planpay", stored().paymentType);
		assertEquals("0", stored().lastAmount);

		// with a plan on record, the left button asks for it instead
		b.billingKey = "planpay,";
		start = host.open(PlanPayStart.class, pay(R.string.PAY_REQUEST_PLAN_PAYMENT, b).putExtra("leftTitle", "Continue"));
		click(start.findViewById(R.id.btnLeft));
		assertEquals(host.app.getString(R.string.PAY_REQUEST_PLAN_PAYMENT), host.sent("QuickPin").getStringExtra("processType"));
	}

	/** The sync that gives the client row (ClientID 1 of the "demo" practice). */
	private void sync() {
		host.open(MobileDentist.class, new Intent());
	}

	/**
	 * Opens PaymentProcessing as the screen before it would (processing state reset), and returns
	 * the text RequestAptResults shows; its button then closes both screens with 102.
	 */
	private String run(Intent intent) {
		// Both settings are zeroed before every run, since run is called several times within one
		// test.
		InfoDB idb = new InfoDB(host.app);
		idb.open();
		idb.setSetting("finished", 0);
		idb.setSetting("processing", 0);
		idb.close();
		host.open(PaymentProcessing.class, intent);
		RequestAptResults results = host.find(RequestAptResults.class);
		// Trimmed so leading or trailing whitespace in the shown text does not affect comparisons.
		String shown = ((TextView) results.findViewById(R.id.resultText)).getText().toString().trim();
		click(results.findViewById(R.id.btnContinue));
		// Confirms the Continue button closed PaymentProcessing along with the results screen.
		assertNull(host.find(PaymentProcessing.class));
		return shown;
	}

	private void click(View view) {
		view.performClick();
		host.settle();
	}

	/**
	 * A full contact with PIN 4321 and amount 25.00; tests change fields on it before passing it
	 * to pay.
	 */
	private static BillingItem item() {
		BillingItem b = new BillingItem();
		b.firstName = "Pat";
		b.lastName = "Lee";
		b.address = "12 Harbor St";
		b.zip = "04101";
		b.email = "pat@example.com";
		b.phone = "207-555-0100";
		b.pin = 4321;
		b.lastAmount = "25.00";
		return b;
	}

	/** What the screen before sends: process and payment type, and a copy of the item, as a parcel would carry it. */
	private static Intent pay(int processType, BillingItem b) throws Exception {
		// A round trip through Java serialization gives the intent a separate copy, so later edits
		// to the test's item do not reach intents already built.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(b);
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("billingItemBundle", (BillingItem) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		// processType is the text of the given string resource; paymentType is always "quickpay,".
		return new Intent().putExtra("processType", RuntimeEnvironment.getApplication().getString(processType))
				.putExtra("paymentType", "quickpay,").putExtra("billingItem", bundle);
	}

	/** The card extras CreditCard or QuickPin add. */
	private static Intent card(Intent intent, String expiry) {
		return intent.putExtra("creditCardNumber", CARD).putExtra("expirationDate", expiry).putExtra("securityCode", "123");
	}

	private static BillingItem billing(Intent intent) {
		// The item sits in a bundle nested inside the intent under billingItem.
		return (BillingItem) intent.getBundleExtra("billingItem").getSerializable("billingItemBundle");
	}

	/**
	 * Reads the item BillingDB has stored, opening and closing the database around the read.
	 */
	private BillingItem stored() {
		BillingDB bdb = new BillingDB(host.app);
		bdb.open();
		BillingItem b = bdb.getBilling();
		bdb.close();
		return b;
	}
}
