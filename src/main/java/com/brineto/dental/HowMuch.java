/*
 * Asks for a payment amount in one field, prefilled with the last amount kept in BillingDB. The
 * Next button and the keyboard's Next action run the same steps. They strip the text to digits and
 * dots, require a value above zero, and save it as lastAmount on the BillingItem passed in, or on
 * a new one. They then open CreditCard or QuickComment, chosen by the processType extra, with
 * request code 101. When that screen returns result 102, this one sets 102 and finishes too, so
 * the whole chain closes. The account id survives recreation through saved instance state.
 */
package com.brineto.dental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brineto.dental.data.BillingDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.BillingItem;

import java.text.DecimalFormat;

public class HowMuch extends MainActivity {

	/**
	 * The amount field, read and reformatted by both confirm paths and by the focus listener.
	 */
	EditText howmuch;
	BillingItem billItem;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onRestoreInstanceState can reload the same account after the activity is
		// recreated.
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		final int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Log.d(LOG_TAG,"request code: " + requestCode);
		 // 101 is the request code used for both CreditCard and QuickComment; passing 102 on lets
		 // the screen that started this one close as well.
		 if(requestCode == 101) {
			 if(resultCode == 102) {
				 setResult(102);
				 Log.d(LOG_TAG,"HowMuch being killed.");
				 finish();
			 }
		 }
	 }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.how_much_screen);
		super.onCreate(savedInstanceState);
		// A missing extra gives account id 0.
		final int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		howmuch = (EditText)findViewById(R.id.inp_how_Much);

		Button btnHowMuch = (Button) findViewById(R.id.btn_How_Much);
		btnHowMuch.setOnClickListener(nextListener);

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		Log.d(LOG_TAG,"HOWMUCH ProcessType: " + getIntent().getStringExtra("processType"));
		
		// Both confirm paths read the item from the intent again, so this value only holds until
		// the first confirm.
		Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
		if (extraBIBundle != null) {
			billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
		}
		
		// The stored amount is shown formatted, for example "1234.5" is shown as "1,234.50".
		howmuch.setText(formatNumber(getLastAmount()));

		howmuch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On losing focus the text is normalized, so "1234.5" becomes "1,234.50" and text
				// that does not parse becomes "0.00".
				if ( !hasFocus ) {
					howmuch.setText(formatNumber(howmuch.getText().toString()));
				}
			}
		});
		
		/*
		 * Next Button Action
		 * */
		howmuch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						Intent intent = new Intent();
						String ns = getApplicationContext().getPackageName();

						// The text is stripped to digits and dots before parsing, so "$1,234.50"
						// parses as 1234.50. Text that still does not parse, such as "1.2.3" or
						// nothing, gets the same alert as zero.
						if (Double.parseDouble(removeAllMiscCharacters(howmuch.getText().toString())) > 0.00) {

							BillingDB bdb = new BillingDB(getApplicationContext());
							bdb.open();
							
							// Re-reading the item from the intent means each confirm starts from
							// the item that was passed in, not from one changed by an earlier
							// attempt.
							Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
							billItem = extraBIBundle != null ? (BillingItem) extraBIBundle.getSerializable("billingItemBundle") : null;
							Log.d(LOG_TAG,"HowMuch Cards: " + (billItem != null ? billItem.cards : null));
							if (billItem == null) {
								billItem = new BillingItem();
								billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
								Log.d(LOG_TAG,"Amount being saved to DB1: " + billItem.lastAmount);
								bdb.saveBilling(billItem);
							} else {
								billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
								Log.d(LOG_TAG,"Amount being saved to DB2: " + billItem.lastAmount);
								bdb.saveBilling(billItem);
							}
							bdb.close();
							// Only the field is reformatted; the saved lastAmount keeps the
							// stripped form, such as "1234.50".
							howmuch.setText(formatNumber(howmuch.getText().toString()));
							Log.d(LOG_TAG,"HOWMUCH PROCRESS_TYPE: " + getIntent().getStringExtra("processType"));
							// Payment and save-card go to CreditCard, and quick payment goes to
							// QuickComment. Any other processType saves the amount but opens
							// nothing. A missing processType makes equals throw, and the generic
							// catch prints it.
							if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) ||
									getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
								String intentName = "CreditCard";
								intent.setClassName(ns, ns + "." + intentName);
								intent.putExtra("accountID", myAccount.getID());
								intent.putExtra("processType", getIntent().getStringExtra("processType"));
								intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
								// The item is wrapped under "billingItemBundle", the same shape
								// this screen unpacks, so the next screen can read it the same
								// way.
								Bundle b = new Bundle();
								b.putSerializable("billingItemBundle", billItem);
								intent.putExtra("billingItem", b);
								startActivityForResult(intent,101);
							} else if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {

								String intentName = "QuickComment";
								intent.setClassName(ns, ns + "." + intentName);
								intent.putExtra("accountID", myAccount.getID());
								intent.putExtra("processType", getIntent().getStringExtra("processType"));
								intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
								Bundle b = new Bundle();
								b.putSerializable("billingItemBundle", billItem);
								intent.putExtra("billingItem", b);
								startActivityForResult(intent,101);
							}
						} else {
							showAlert("Enter an amount greater than zero.");
						}
					}
				} catch(NumberFormatException ex) {
					showAlert("Enter an amount greater than zero.");
				} catch(Exception ex) {
					// Failures other than parsing are only printed, with no alert.
					ex.printStackTrace();
				}
				// Returning false leaves the editor action unconsumed, so the keyboard's default
				// handling still runs.
				return false;
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is forced up again each time the screen resumes, for example after
		// returning from CreditCard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public String getLastAmount() {
		String existingAmount = "";

		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		
		// With no billing row the field starts at "0.00"; otherwise it shows the stored lastAmount
		// string.
		BillingItem bi = bdb.getBilling();
		if (bi == null) {
			existingAmount = "0.00";
		} else {
			existingAmount = bi.lastAmount;
		}
		bdb.close();
		Log.d(LOG_TAG,"ExistingAmount: " + existingAmount);
		return existingAmount;
	}

	public String removeAllMiscCharacters(String currencyAmount) {
		// Keeps only digits and dots, so "$1,234.50" gives "1234.50" and "-5" gives "5". "1.2.3"
		// passes through unchanged and later fails to parse.
		return currencyAmount.replaceAll("[^\\d.]", "");
	}

	public String formatNumber(String currencyAmount) {
		double curAmount;
		String pattern, formattedAmount;
		
		try {
			// Uses the same stripping as removeAllMiscCharacters, so "$1,234.5" parses as 1234.5.
			curAmount = Double.parseDouble(currencyAmount.replaceAll("[^\\.0123456789]",""));
			if (curAmount > 0) {
				// Grouping plus exactly two decimals: 1234.5 gives "1,234.50", while 0.5 gives
				// ".50" because the pattern requires no integer digit.
				pattern = "###,###.00";
				DecimalFormat myFormatter = new DecimalFormat(pattern);
				formattedAmount = myFormatter.format(curAmount);
			} else {
				formattedAmount = "0.00";
			}
		} catch(Exception ex) {
			Log.d(LOG_TAG,"Error: Currency Amount is null");
			formattedAmount = "0.00";
		}
		return formattedAmount;
	}

	/**
	 * Repeats the keyboard Next path step for step, so a change to either confirm path has to be
	 * made in both.
	 */
	public final View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)	{
			try {
				Intent intent = new Intent();
				String ns = getApplicationContext().getPackageName();

				// Zero, empty or unparseable text ends in the same alert, either through this else
				// branch or through the NumberFormatException catch.
				if (Double.parseDouble(removeAllMiscCharacters(howmuch.getText().toString())) > 0.00) {

					BillingDB bdb = new BillingDB(getApplicationContext());
					bdb.open();
					Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
					billItem = extraBIBundle != null ? (BillingItem) extraBIBundle.getSerializable("billingItemBundle") : null;
					Log.d(LOG_TAG,"HowMuch Cards: " + (billItem != null ? billItem.cards : null));
					if (billItem == null) {
						billItem = new BillingItem();
						billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
						Log.d(LOG_TAG,"Amount being saved to DB1: " + billItem.lastAmount);
						bdb.saveBilling(billItem);
					} else {
						billItem.lastAmount = removeAllMiscCharacters(howmuch.getText().toString());
						Log.d(LOG_TAG,"Amount being saved to DB2: " + billItem.lastAmount);
						bdb.saveBilling(billItem);
					}
					bdb.close();
					howmuch.setText(formatNumber(howmuch.getText().toString()));
					Log.d(LOG_TAG,"HOWMUCH PROCRESS_TYPE: " + getIntent().getStringExtra("processType"));
					if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) ||
							getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
						String intentName = "CreditCard";
						intent.setClassName(ns, ns + "." + intentName);
						intent.putExtra("accountID", myAccount.getID());
						intent.putExtra("processType", getIntent().getStringExtra("processType"));
						intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
						Bundle b = new Bundle();
						b.putSerializable("billingItemBundle", billItem);
						intent.putExtra("billingItem", b);
						startActivityForResult(intent,101);
					} else if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
						String intentName = "QuickComment";
						intent.setClassName(ns, ns + "." + intentName);
						intent.putExtra("accountID", myAccount.getID());
						intent.putExtra("processType", getIntent().getStringExtra("processType"));
						intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
						Bundle b = new Bundle();
						b.putSerializable("billingItemBundle", billItem);
						intent.putExtra("billingItem", b);
						startActivityForResult(intent,101);
					}
				} else {
					showAlert("Enter an amount greater than zero.");
				}
			} catch(NumberFormatException ex) {
				showAlert("Enter an amount greater than zero.");
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
}
