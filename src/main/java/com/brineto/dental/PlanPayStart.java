/*
 * Splash screen that shows caller-supplied HTML in a WebView, with up to two buttons titled from
 * intent extras. The left button marks the billing item as a plan payment, saves it in BillingDB,
 * and opens QuickPin with request 101. Its processType asks for an existing plan payment when the
 * billing key already contains "planpay", and submits a new one otherwise. The right button and
 * continueListener have empty handlers. The default result is 55; a 102 coming back from request
 * 101 is passed up and closes this screen.
 */
package com.brineto.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brineto.dental.data.BillingDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.BillingItem;

public class PlanPayStart extends MainActivity {
	public static final String LOG_TAG = PlanPayStart.class.getSimpleName();
	/**
	 * Set by leftListener each time it runs; onCreate does not fill it.
	 */
	BillingItem billItem;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Log.d(LOG_TAG, "request code: " + requestCode);
		if (requestCode == 101 && resultCode == 102) {
			setResult(102);
			Log.d(LOG_TAG, "BillPaySplash being killed.");
			finish();
		}
	}
	
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			
	     }
	};
	
	public final View.OnClickListener leftListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Unlike onCreate, which falls back to 0, this falls back to the ID of the account
			// already loaded.
			int accountID = getIntent().getIntExtra("accountID", myAccount.getID());
			refreshAccount(accountID);
			
	    	BillingDB bdb = new BillingDB(getApplicationContext());
	    	bdb.open();
	    	// An item passed from the previous screen takes precedence over the stored billing
	    	// record.
	    	Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
	    	
	    	if (extraBIBundle != null) {
	    		billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
	    	}
	    	else {
	    		billItem = bdb.getBilling();
	    	}
	    	
			// Both fields are changed and saved before QuickPin opens, so the stored record
			// already describes a plan payment.
			billItem.paymentType = "planpay";
			
			billItem.lastAmount = "0";
			bdb.saveBilling(billItem);
			bdb.close();
	    	
			Intent intent = new Intent();
			String ns     = getApplicationContext().getPackageName();
			String intentName;
			
			// an existing plan payment is requested, otherwise the pin decides the title
			if (billItem.billingKey.contains("planpay")) {
				intentName = "QuickPin";
				intent.setClassName( ns, ns + "." + intentName );
				intent.putExtra("accountID", accountID);
				intent.putExtra("quickPinTitle", "Enter your 4-digit pin");
				intent.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
				intent.putExtra("processType", getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT));
				// The paymentType extra this screen received is passed on unchanged, null
				// included.
				intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("billingItemBundle", billItem);
				intent.putExtra("billingItem", bundle);
				
				// Request code 101 matches onActivityResult, so a 102 from QuickPin or a later
				// screen closes this one.
				startActivityForResult( intent, 101 );
			}
			else {
				// The two inner branches differ only in quickPinTitle; the processType and the
				// billing bundle are the same.
				if (billItem.pin > 0) {
					intentName = "QuickPin";
					intent.setClassName( ns, ns + "." + intentName );
					intent.putExtra("accountID", accountID);
					intent.putExtra("quickPinTitle", "Enter Pin");
					intent.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
					intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT));
					intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));

					Bundle bundle = new Bundle();
					bundle.putSerializable("billingItemBundle", billItem);
					intent.putExtra("billingItem", bundle);
				}
				else {
					intentName = "QuickPin";
					intent.setClassName( ns, ns + "." + intentName );
					intent.putExtra("accountID", accountID);
					intent.putExtra("quickPinTitle", "Enter your 4-digit pin");
					intent.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
					intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT));
					intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));

					Bundle bundle = new Bundle();
					bundle.putSerializable("billingItemBundle", billItem);
					intent.putExtra("billingItem", bundle);
				}
				
				startActivityForResult( intent, 101 );
			}
		}
	};
	
	public final View.OnClickListener rightListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	@Override
	 public void onCreate( Bundle savedInstanceState ) {
		setContentView( R.layout.bill_pay_splash_screen );
		super.onCreate( savedInstanceState );
		
		// Appends this screen to the shared MobileDentist.currentPath before tracking.
		trackPage(MobileDentist.currentPath + "/PlanPay/Start");

		// Returned if the user leaves without a 102 coming back from QuickPin.
		setResult(55);
		int accountID = getIntent().getIntExtra("accountID", 0);
		
		refreshAccount(accountID);

		Button btn = (Button)findViewById(R.id.btnLeft);
		btn.setOnClickListener(leftListener);
		
		String leftTitle = getIntent().getStringExtra("leftTitle");
		String leftContent = getIntent().getStringExtra("leftContent");
		btn.setText(leftTitle);
		
		// Content containing "tel" is treated as a phone action. The button is hidden on devices
		// whose phone type is PHONE_TYPE_NONE.
		if (leftContent != null && leftContent.indexOf("tel") > -1) {
			TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			boolean hasPhone = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (!hasPhone || leftContent.equals("")) btn.setVisibility(View.GONE);
		}
		else if (leftTitle == null) {
			btn.setVisibility(View.GONE);
		}
			
		String rightTitle = getIntent().getStringExtra("rightTitle");
		String rightContent = getIntent().getStringExtra("rightContent");
		
		btn = (Button)findViewById(R.id.btnRight);
		btn.setOnClickListener(rightListener);
		btn.setText(rightTitle);
		
		Log.d(LOG_TAG, "right title: " + rightTitle + ", right content: " + rightContent);
		Log.d(LOG_TAG, "fall through: " + (rightContent != null && rightContent.indexOf("tel") > -1));
		
		// Same rule as the left button: only content without "tel" is hidden for a null title.
		if (rightContent != null && rightContent.indexOf("tel") > -1) {
			TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			boolean hasPhone = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (!hasPhone || rightContent.equals("")) btn.setVisibility(View.GONE);
		}
		else if (rightTitle == null) {
			btn.setVisibility(View.GONE);
		}
		
		WebView web = (WebView)findViewById(R.id.billPaySplash);
		String content = getIntent().getStringExtra("htmlContent");
		Log.d(LOG_TAG, "content: " + content);
		// An empty base URL and a null MIME type, which WebView treats as text/html, render the
		// HTML extra directly.
		web.loadDataWithBaseURL("", content, null, "UTF-8", null);
		
		LinearLayout btnMenu = (LinearLayout)findViewById(R.id.btnMenu);
		// The whole bar is hidden only when both titles are null; a button hidden for lack of a
		// phone leaves the bar showing.
		if (leftTitle == null && rightTitle == null) btnMenu.setVisibility(View.GONE);
	 }
	
}
