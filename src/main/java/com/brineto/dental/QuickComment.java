/*
 * Attaches the user's notes to the billing item passed in the "billingItem" extra and saves it
 * through BillingDB. It then resets the processing flags in InfoDB and starts PaymentProcessing
 * with PAY_REQUEST_PAYMENT and request code 101. The notes field and its label show only for the
 * submit-payment and quick-payment process types. A 102 coming back from that chain closes this
 * screen with 102.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brineto.dental.data.BillingDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.BillingItem;

/**
 * Comment step before payment processing. It forwards the billing item, with the notes attached,
 * to PaymentProcessing.
 */
public class QuickComment extends MainActivity {
	/**
	 * Filled in onCreate from the extra. nextListener declares its own local of the same name and
	 * reads the extra again, so this field is not what gets sent.
	 */
	BillingItem billItem;
	EditText paymentNotes;
	Button btnBillingInfo;
	TextView paymentNotesLabel;
	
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
			Log.d(LOG_TAG, "Billing being killed.");
			finish();
		}
	}
	
	public final View.OnClickListener nextListener = new View.OnClickListener() {
		
		@Override
		public void onClick( View v ) {	    		
	    	String intentName;
	    	BillingDB bdb = new BillingDB(getApplicationContext());
	    	bdb.open();
	    	Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
	    	// The "billingItem" bundle must be present here. Only the item inside may be missing,
	    	// and then a new BillingItem carrying just the notes is saved and sent.
	    	BillingItem billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
	    	if (billItem == null) {
	    		billItem = new BillingItem(); 
	    		billItem.quickNotes = paymentNotes.getText().toString();
	    		Log.d(LOG_TAG,"Comments: "+paymentNotes.getText().toString());
	    		Log.d(LOG_TAG,"BiComments: "+billItem.lastComments);
                bdb.saveBilling(billItem);
	 		}
	    	else {
	    		// The field is read even when hidden, and then still holds the lastComments
	    		// prefilled in onCreate.
	    		billItem.quickNotes  = paymentNotes.getText().toString();  		
	    		Log.d(LOG_TAG,"Comments: "+paymentNotes.getText().toString());
	    		Log.d(LOG_TAG,"BiComments: "+billItem.lastComments);
	    		bdb.saveBilling(billItem);
	    	}
			bdb.close();

			// "finished" must be 0 for PaymentProcessing's handler to open the results screen once
			// the service reports completion.
			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();
			// Reset the processing state
			idb.setSetting("finished", 0);
			idb.setSetting("processing", 0);
			idb.close();
	    	
	    	Intent intent = new Intent();
	        String ns     = getApplicationContext().getPackageName();
	        intentName = "PaymentProcessing";
	        intent.setClassName( ns, ns + "." + intentName );
	        intent.putExtra("processing", "Collecting saved information securely.");
	        intent.putExtra("accountID", myAccount.getID());
	        // Always PAY_REQUEST_PAYMENT, whatever processType this screen itself received.
	        intent.putExtra("processType", getResources().getString(R.string.PAY_REQUEST_PAYMENT));
	        intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
	        
	        Bundle bundle = new Bundle();
	        bundle.putSerializable("billingItemBundle", billItem);
			intent.putExtra("billingItem", bundle);
	        
	        // Request code 101 matches onActivityResult, so a 102 from PaymentProcessing or its
	        // results screen closes this screen as well.
	        startActivityForResult( intent, 101 );
	     }
	};
	@Override
	 public void onCreate( Bundle savedInstanceState ) {
		setContentView( R.layout.quick_comment_screen );
		super.onCreate( savedInstanceState );
		    	
		int accountID = getIntent().getIntExtra( "accountID", 0 );
		String processType = getIntent().getStringExtra( "processType" );
		Log.d(LOG_TAG, "Billing AccID: "+accountID);
		
		refreshAccount(accountID);
		
    	BillingDB bdb = new BillingDB(getApplicationContext());
    	bdb.open();
		Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");   	
    	// Callers must pass the "billingItem" extra; without it billItem stays null and the
    	// setText below dereferences it.
    	if (extraBIBundle != null) {
    		billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
    		Log.d(LOG_TAG," CardExpDate: " +  billItem.cardExp  );
    	}

		paymentNotesLabel  = (TextView)findViewById( R.id.billing_screen_paymentnotes_label );
		paymentNotes   = (EditText)findViewById( R.id.inp_Payment_Notes );
		// Prefills the notes with the item's previous comments before visibility is decided.
		paymentNotes.setText(billItem.lastComments);
		
		paymentNotes.setVisibility(View.GONE);
		paymentNotesLabel.setVisibility(View.GONE);
		
		bdb.close();
		
		// processType must be non-null. For any type other than the two submit types, the notes
		// stay hidden but are still copied into quickNotes on Next.
		if(processType.equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) || processType.equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))){
			paymentNotes.setVisibility(View.VISIBLE);
			paymentNotesLabel.setVisibility(View.VISIBLE);
		}
		
    	btnBillingInfo  = (Button)findViewById( R.id.btn_Billing_Next );
        btnBillingInfo.setOnClickListener(nextListener);

	 }		
}
