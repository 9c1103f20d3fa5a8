/*
 * Runs payment, saved-card, payment-plan and PIN requests against a remote JSON service on an
 * IntentService worker thread, one intent at a time, and reports each outcome to bound clients.
 * onHandleIntent reads processType and accountID from the intent and skips all work when the
 * stored "processing" setting is above zero; otherwise it sets that setting to 1 and dispatches to
 * one handler by comparing processType with string resources. Each handler loads the client from
 * ClientDB and a BillingItem from the intent's "billingItem" bundle, then sends a packet through
 * JSONClient.ComSecure. It may save the updated item with BillingDB, and it then writes a
 * three-line result to paymentsuccess.txt in the private "info" directory or starts the Review
 * activity with the refreshed item. After the handler returns, every UpdateListener registered
 * through the UpdaterApi binder is told to reread that result.
 */
package com.brineto.dental;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.BillingDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.JSONClient;
import com.brineto.dental.items.BillingItem;
import com.brineto.dental.items.ClientItem;
import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService extends IntentService{
	public final String LOG_TAG = PaymentService.class.getSimpleName();
	/**
	 * Remote callbacks registered by bound clients. Binder threads add and remove entries while
	 * the worker thread iterates over them, so every access synchronizes on this list object.
	 */
	private List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	/**
	 * Set from each intent's processType extra, but dispatch rereads the extra itself rather than
	 * this field.
	 */
	private String processType="";
	/**
	 * Set from each intent's accountID extra (0 when absent). requestPaymentInfo and
	 * requestPlanPayment forward it to the Review activity.
	 */
	private int accountID = 0;

	public PaymentService() {
		super("PaymentService");
		// With redelivery on, an intent whose handling is cut short by the process being killed is
		// delivered again when the service restarts, so that request can reach its handler a
		// second time.
		setIntentRedelivery(true);
	}

	/**
	 * Binder interface handed to clients by onBind. It only maintains the listener list; the
	 * notifications themselves are sent from onHandleIntent.
	 */
	private UpdaterApi.Stub apiEndpoint = new UpdaterApi.Stub() {
		public void addListener(UpdateListener listener) throws RemoteException {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}

		public void removeListener(UpdateListener listener) throws RemoteException {
		synchronized (listeners) {
				listeners.remove(listener);
			}

		}
	};



	@Override
	public IBinder onBind(Intent intent) {
		IBinder result = null;
		// Only a bind intent whose action is this class's full name gets the endpoint. Any other
		// bind returns null, so that client receives no binder.
		if (PaymentService.class.getName().equals(intent.getAction())) {
			Log.d(LOG_TAG, "Bound by intent " + intent);
			result = apiEndpoint;
		}

		return result;
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so two handlers never
	 * overlap; only the listener list is shared with binder threads.
	 */
	@Override
	protected void onHandleIntent(Intent oHIntent) {
		// Precondition: the intent carries extras. If getExtras() returned null this line would
		// throw before any work starts.
		processType = oHIntent.getExtras().getString("processType");
		accountID = oHIntent.getExtras().getInt("accountID", 0);

		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		// The stored "processing" setting acts as a gate. When it is above zero no handler runs,
		// yet listeners are still notified below, so they reread whatever result file is already
		// there.
		int processing = idb.getSetting("processing");
		idb.close();
		Log.d(LOG_TAG, "PAYMENTSERVICE Process Type: "+processType);
		Log.d(LOG_TAG,"processing: "+processing);
		if (processing <= 0) {
			InfoDB db = new InfoDB(getApplicationContext());
			db.open();
			// Raised before any network call; this method does not lower it again.
			db.setSetting("processing", 1);
			db.close();

			ClientDB cdb = new ClientDB(getApplicationContext());
			cdb.open();
			cdb.getClient();
			cdb.close();

			// This local shadows the accountID field set above, but both read the same extra, so
			// they hold the same value.
			int accountID = oHIntent.getIntExtra("accountID", 0);
			AccountDB adb = new AccountDB(this);
			adb.open();
			// A positive id selects that specific account; zero or a missing extra falls back to
			// the no-argument lookup.
			if (accountID > 0) {
				adb.getAccount(accountID);
			} else {
				adb.getAccount();
			}
			adb.getAccount();
			adb.close();

			// Dispatch compares the processType extra with string resources, so the extra must be
			// non-null. A value matching none of the branches runs no handler, although listeners
			// are still notified.
			if(oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT))){
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_SUBMIT_PAYMENT");
				// The card number, expiration date and security code come straight from the
				// creditCardNumber, expirationDate and securityCode extras.
				submitSinglePayment(oHIntent, oHIntent.getStringExtra("creditCardNumber"), oHIntent.getStringExtra("expirationDate"), oHIntent.getStringExtra("securityCode"));
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_SUBMIT_SAVE_CARD");
				submitSaveCard(oHIntent, oHIntent.getStringExtra("creditCardNumber"), oHIntent.getStringExtra("expirationDate"), oHIntent.getStringExtra("securityCode"));
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_REQUEST_PAYMENT))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_REQUEST_PAYMENT");
				requestPaymentInfo(oHIntent);
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_SUBMIT_QUICK_PAYMENT");
				submitQuickPayment(oHIntent);
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_REQUEST_PLAN_PAYMENT");
				requestPlanPayment(oHIntent);
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_SUBMIT_PLAN_PAYMENT");
				submitPlanPayment(oHIntent, oHIntent.getStringExtra("creditCardNumber"), oHIntent.getStringExtra("expirationDate"), oHIntent.getStringExtra("securityCode"));
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_REQUEST_VALID_PIN))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_REQUEST_VALID_PIN");
				requestPinValidation(oHIntent);
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_RESET))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_SUBMIT_RESET");
				submitResetPin(oHIntent);
			} else if (oHIntent.getStringExtra("processType").equals(getResources().getString(R.string.PAY_CANCEL_PLAN_PAYMENT))) {
				Log.d(LOG_TAG,"PAYMENT SERVICE: PAY_CANCEL_PLAN_PAYMENT");
				submitCancelPlan(oHIntent);
			}

		}

		// Listeners are notified only after the handler has finished writing paymentsuccess.txt,
		// so handleUpdated() can read the new result. The loop runs over a copy, because a
		// listener removes itself while it is told. A RemoteException from one listener is
		// logged and the loop moves on to the rest.
		synchronized (listeners) {
			for (UpdateListener listener : new ArrayList<UpdateListener>(listeners)) {
				try {
					Log.d(LOG_TAG, "listener.handleUpdated() for " + listener);
					listener.handleUpdated();

				} catch (RemoteException e) {
					Log.w(LOG_TAG, "Failed to notify listner: " + listener, e);
				}
			}
		}
	}
	
	/**
	 * Charges a one-time payment with card details the user typed in. The expiration date goes to
	 * the server unchanged, success is judged from the Message prefix, the billing item is saved
	 * whatever the outcome, and paymentsuccess.txt reports the result along with the transaction
	 * number taken from Data.
	 */
	private void submitSinglePayment(Intent oHIntent, String CreditCardNumber, String ExpDate, String SecCode){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		// Precondition: the intent holds a Bundle under "billingItem" with a serialized
		// BillingItem under "billingItemBundle". Without it the next line throws outside any
		// catch, before any request is sent.
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.open();
		bdb.close();
		
		Log.d(LOG_TAG, "PAYMENTSERVICE SUBMITSINGLEPAY AMOUNT: "+bItem.amount+" "+bItem.lastAmount+" "+oHIntent.getStringExtra("paymentType")+" "+bItem.firstName);
		
		JSONClient jClient;
		boolean success = false;
		
		// getPacket builds the envelope for the Payments service's ProcessPayment call; the
		// parameters are attached under "Param" below.
		JSONObject packet = JSONClient.getPacket("Payments", "ProcessPayment");
		JSONObject p = new JSONObject();
		try {
			p.put("ClientID", cI.getClientID());
			p.put("BillingKey", bItem.billingKey);
			p.put("CardNumber", CreditCardNumber);
			p.put("ExpDate", ExpDate);
			p.put("CardCode", SecCode);
			// The amount charged is lastAmount; the amount field is only logged above.
			p.put("Amount", bItem.lastAmount);
			p.put("Description", "Payment made from Dental Anywhere Mobile App");
			p.put("Comments", bItem.lastComments);
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Email", bItem.email);
			p.put("Phone", bItem.phone);
			// PaymentType is sent as the literal "single", while the billing key update below uses
			// the paymentType extra instead.
			p.put("PaymentType", "single");
			
			packet.put("Param",p);
			
			jClient = new JSONClient(getApplicationContext());
			jClient.setIsSecure(true);
			JSONObject results = jClient.ComSecure(packet);

			Log.d(LOG_TAG, "results received: "+(results != null));
			String respMsg[];
			
        	if(packet != null){
				try{
					// Success is read from the text before the first colon of Message:
					// "SUCCESS:Approved" splits to ["SUCCESS", "Approved"] and counts, while
					// "ERROR:Declined" does not. When results is null or lacks Message, the
					// exception lands in the catch below and success stays false.
					respMsg = results.getString("Message").split(":");
					Log.d(LOG_TAG, "PaymentService Response BPS: "+respMsg[0]);
					if(respMsg[0].equals("SUCCESS")){
						success = true;
					}
				} catch(Exception ex){
					Log.d(LOG_TAG, "PaymentService Respond Message is null.");
				}
				
				
				bdb.open();
				Log.d(LOG_TAG,"payment type: "+bItem.paymentType+" key: "+bItem.billingKey);
				// The paymentType extra is appended to billingKey only when it is not already
				// present: key "" with type "quickpay" becomes "quickpay", while key "quickpay,"
				// stays as it is. A missing extra throws here, and the outer catch only logs it,
				// so no result file is written.
				if(!bItem.billingKey.contains(oHIntent.getStringExtra("paymentType"))){
					bItem.billingKey = bItem.billingKey+oHIntent.getStringExtra("paymentType");
				}
				Log.d("key 2:",bItem.billingKey);
				// This save runs whether or not the payment succeeded.
				bdb.saveBilling(bItem);
				bdb.close();
			}
		if(success){
			try{
				File resultFile; 
				// getDir creates the app-private "info" directory when needed. Every handler uses
				// the same file path, so each run replaces the previous outcome.
				File info = this.getDir("info",Context.MODE_PRIVATE);
				resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");
    	
				if(!resultFile.exists()){
					resultFile.createNewFile();
					Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
				}

				String transID = "";
				// If reading Data throws, the catch below only logs it and the file keeps its
				// previous contents, because the PrintWriter has not been opened yet.
				if(results.getString("Data") != null) {
					transID = results.getString("Data");
					Log.d(LOG_TAG, "PAYMENTSERVICE TRANSACTION_ID: "+transID);
				}

				// A PrintWriter on a File truncates it, so after this write the file holds only
				// this run's text: the success flag, a title and a body. Here the body spans two
				// lines because of the embedded line break before the transaction number.
				PrintWriter out = new PrintWriter(resultFile);	
				out.println(success);
				out.println("Payment Successful");
				out.println("Your payment has been processed. Look for your email receipt for payment confirmation." +
						"\r\nTransaction #: "+transID);
				out.close();
			} catch(Exception ex) {
				Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
			}
		}
		else {
			try{
				File resultFile; 
				File info = this.getDir("info",Context.MODE_PRIVATE);
				resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");
    	
				if(!resultFile.exists()){
					resultFile.createNewFile();
					Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
				}

				PrintWriter out = new PrintWriter(resultFile);	
				out.println(success);
				out.println("Payment Results");
				out.println("Your payment has not been processed.");
				out.close();
			} catch(Exception ex) {
				Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
			}
			Log.d(LOG_TAG, "Message was not a success.");
		}
		}catch(Exception ex){
			// Reached for failures outside the inner catches, such as a JSONException while
			// filling the packet; no result file is written then.
			Log.d(LOG_TAG, "PaymentService Exception: "+ex.getMessage());
		}
		
	}
	/**
	 * Registers card details with the server through SaveCardInfo, sending the reformatted
	 * expiration date and the PIN as UserPass. Only when the server accepts does it record the
	 * payment type in billingKey and save the item; a failure writes the server's message text to
	 * the result file.
	 */
	private void submitSaveCard(Intent oHIntent, String CreditCardNumber, String ExpDate, String SecCode){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();
		
		JSONClient jClient;
		boolean success = false;
		
		JSONObject packet = JSONClient.getPacket("Payments", "SaveCardInfo");
		JSONObject p = new JSONObject();
		try {
			String resMsg = "";
			String strExpDate;
			// "MM/YY" becomes "YY-MM"
			String[] expDateParts = ExpDate.split("/");
			// For "04/27" the parts are ["04", "27"] and the result is "27-04". A value without a
			// slash throws here, and the empty catch at the end means no result file is written.
			strExpDate = expDateParts[1]+"-"+expDateParts[0];

			p.put("ClientID", cI.getClientID());
			p.put("BillingKey", bItem.billingKey);
			p.put("CardNumber", CreditCardNumber);
			Log.d(LOG_TAG, "SAVE CARD SUBMIT");
			p.put("ExpDate", strExpDate);
			// The card code sent is the one stored in the billing item.
			p.put("CardCode", bItem.cardCode);
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Email", bItem.email);
			p.put("Phone", bItem.phone);
			p.put("UserPass", bItem.pin);
			p.put("PaymentType", oHIntent.getStringExtra("paymentType"));
			
			packet.put("Param",p);
			
			jClient = new JSONClient(getApplicationContext());
			jClient.setIsSecure(true);

			JSONObject results = jClient.ComSecure(packet);

			Log.d(LOG_TAG, "results received: "+(results != null));

			String respMsg[];

        	if(packet != null){
				try{
					// Success needs IsSuccess to read "true" before any colon. A missing key or a
					// null results is caught below and leaves success false.
					respMsg = results.getString("IsSuccess").split(":");
					Log.d(LOG_TAG, "Response BPS: "+respMsg[0]);
					if(respMsg[0].equals("true")){
						success = true;
					}
				} catch(Exception ex){
					Log.d(LOG_TAG, "Respond Message is null.");
				}
        	}
        	if(success){
				try{
					bdb.open();
					Log.d(LOG_TAG,"payment type: "+bItem.paymentType+" key: "+bItem.billingKey);
					// In this handler the billing item is updated and saved only after the server
					// accepted the card. The paymentType extra is appended without a trailing
					// comma when it is absent from the key.
					if(!bItem.billingKey.contains(oHIntent.getStringExtra("paymentType"))){
						bItem.billingKey = bItem.billingKey+oHIntent.getStringExtra("paymentType");
					}
					Log.d("key 2:",bItem.billingKey);
					bdb.saveBilling(bItem);
					bdb.close();
					File resultFile; 
					File info = this.getDir("info",Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

					if(!resultFile.exists()){
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
					}

					PrintWriter out = new PrintWriter(resultFile);	
					out.println(success);
					out.println("Card Saved!");
					out.println("Your information was successfully saved.");
					out.close();
				} catch(Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
				}
			}
			else {
				try{
					File resultFile; 
					File info = this.getDir("info",Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");
	    	
					if(!resultFile.exists()){
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
					}
					// For the failure text, a null Data selects Message and any other Data selects
					// ResponseText. When results is null, resMsg stays empty, so the file's third
					// line is blank.
					if(results != null) {
						if (results.getString("Data") == null) {
							resMsg = results.getString("Message");
						} else {
							if (results.getString("ResponseText") != null) {
								resMsg = results.getString("ResponseText");
							}
						}
					}
					Log.d(LOG_TAG, "PAYMENTSERVICE resMsg: "+resMsg);
					PrintWriter out = new PrintWriter(resultFile);	
					out.println(success);
					out.println("Save Failed");
					out.println(resMsg);
					out.close();
				} catch(Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
				}
				Log.d(LOG_TAG, "Message was not a success.");
			}
			Log.d(LOG_TAG, "Payment response received: "+(results != null));
		}catch(Exception ex){
		}
		
	}
	/**
	 * Fetches the stored card through GetCardInfo using the client id, email and PIN, copies the
	 * card and contact fields into the billing item, saves it, and opens the Review activity set
	 * up for a quick payment. It writes no result file in any case, so after a failure listeners
	 * reread whatever file already exists.
	 */
	private void requestPaymentInfo(Intent oHIntent){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();
		
		JSONClient jClient;
		
		JSONObject packet = JSONClient.getPacket("Payments", "GetCardInfo");
		JSONObject p = new JSONObject();
		// A failure while filling the packet is ignored, and the request is still sent with
		// whatever was put so far.
		try {
			p.put("ClientID", cI.clientID);
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);

			packet.put("Param", p);
		} catch (Exception e) {
			
		}
		jClient = new JSONClient(getApplicationContext());
		jClient.setIsSecure(true);

		JSONObject results = jClient.ComSecure(packet);

		Log.d(LOG_TAG, "results received: "+(results != null));
		String ns = getApplicationContext().getPackageName();
		Intent intent = new Intent();
		try {
			// A null results (the call failed) takes the else branch, which writes nothing.
			if (results != null && results.getJSONObject("Data") != null) {
				JSONObject cardInfo = results.getJSONObject("Data");
				Log.d(LOG_TAG,"Data Being Saved in BillingItem:  Zip:"+cardInfo.getString("Zip"));
				bItem.cardNumber = cardInfo.getString("CardNumber");
				bItem.cardExp = cardInfo.getString("CardExp");
				bItem.firstName = cardInfo.getString("FirstName");
				bItem.lastName = cardInfo.getString("LastName");
				bItem.address = cardInfo.getString("Address");
				bItem.zip = cardInfo.getString("Zip");
				bItem.phone = cardInfo.getString("Phone");
				bdb.open();
				bdb.saveBilling(bItem);
				bdb.close();

				String intentName = "Review";

				// Review is resolved by name as an activity class in the app's own package.
				// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
				// context, not from an activity.
				intent.setClassName(ns, ns+"."+intentName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The next step handed to Review is the quick-payment submit, which reads the card
				// fields saved here.
				intent.putExtra("processType",getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT));
				intent.putExtra("accountID", this.accountID);
				Bundle b = new Bundle();
				b.putSerializable("billingItemBundle", bItem);

				intent.putExtra("billingItem", b);
				getApplication().startActivity(intent);
			}
			else{
				if(results != null && results.get("Message") != null){
					results.getString("Message");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Charges lastAmount against the card number and expiration held in the billing item, which
	 * requestPaymentInfo fills from the server. It authenticates with email and PIN and sends no
	 * card code. Success is judged from the Message prefix as in submitSinglePayment, and the
	 * billing item is not saved here.
	 */
	private void submitQuickPayment(Intent oHIntent){
		
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.open();
		bdb.close();

		Log.d(LOG_TAG, "PAYMENTSERVICE QUICKPAY BITEM  Paymenttype: "+bItem.paymentType);
		
		JSONClient jClient;
		boolean success = false;
		
		JSONObject packet = JSONClient.getPacket("Payments", "ProcessPayment");
		JSONObject p = new JSONObject();
		try {
			p.put("ClientID", cI.getClientID());
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);
			p.put("Amount", bItem.lastAmount);
			p.put("Description", "Payment made from Dental Anywhere Mobile App");
			p.put("CardNumber", bItem.cardNumber);
			p.put("ExpDate", bItem.cardExp);
			p.put("BillingKey", bItem.billingKey);
			p.put("Comments", bItem.lastComments);
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Phone", bItem.phone);
			p.put("PaymentType", bItem.paymentType);
			
			packet.put("Param",p);
			
			jClient = new JSONClient(getApplicationContext());
			jClient.setIsSecure(true);
			JSONObject results = jClient.ComSecure(packet);

			Log.d(LOG_TAG, "results received: "+(results != null));
			String respMsg[];
        	if(packet != null){
				try{
					// As with the single payment, only a "SUCCESS" prefix counts. Any other
					// prefix, a missing Message or a null results leaves success false.
					respMsg = results.getString("Message").split(":");
					Log.d(LOG_TAG, "PaymentService Response BPS: "+respMsg[0]);
					if(respMsg[0].equals("SUCCESS")){
						success = true;
					}
				} catch(Exception ex){
					Log.d(LOG_TAG, "PaymentService Respond Message is null.");
				}
        	}
			if(success){
				Log.d(LOG_TAG, "PAYMENTSERIVCE SQP SUCCESS");
				try{
					File resultFile; 
					File info = this.getDir("info",Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

					if(!resultFile.exists()){
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
					}
					String transID = "";
					if(results.getString("Data") != null) {
						transID = results.getString("Data");
						Log.d(LOG_TAG, "PAYMENTSERVICE TRANSACTION_ID: "+transID);
					}

					PrintWriter out = new PrintWriter(resultFile);	
					out.println(success);
					out.println("Payment Successful");
					out.println("Your payment has been processed. Look for your email receipt for payment confirmation." +
							"\r\nTransaction #: "+transID);
					out.close();
				} catch(Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
				}
			}
			else {
				Log.d(LOG_TAG, "PAYMENTSERIVCE SQP FAILURE");
				try{
					File resultFile; 
					File info = this.getDir("info",Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");
    	
					if(!resultFile.exists()){
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
					}

					PrintWriter out = new PrintWriter(resultFile);	
					out.println(success);
					out.println("Payment Results");
					out.println("Your payment has not been processed. ");
					out.close();
				} catch(Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
				}
				Log.d(LOG_TAG, "Message was not a success.");
			}
		}catch(Exception ex){
			Log.d(LOG_TAG, "PaymentService Exception: "+ex.getMessage());
			ex.printStackTrace();
		}
		
	}
	/**
	 * Fetches the client's plan through GetPlanInfo and passes it to the Review activity inside
	 * the billing item: status, dates, payment count, amount, and the History array serialized as
	 * a JSON string in bItem.payments. The refreshed item is not written to BillingDB; it only
	 * travels in the intent.
	 */
	private void requestPlanPayment(Intent oHIntent){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();
		
		JSONClient jClient;
		
		JSONObject packet = JSONClient.getPacket("Payments", "GetPlanInfo");
		JSONObject p = new JSONObject();
		try {
			p.put("ClientID", cI.clientID);
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);
			packet.put("Param", p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		jClient = new JSONClient(getApplicationContext());
		jClient.setIsSecure(true);
		JSONObject results = jClient.ComSecure(packet);

		Log.d(LOG_TAG, "results received: "+(results != null));
		String ns = getApplicationContext().getPackageName();
		Intent intent = new Intent();
		try {
			// A null results (the call failed) writes the failure file.
			if (results != null && results.getJSONObject("Data") != null) {
				// A response without Data throws in getJSONObject and ends in the JSONException
				// catch, so in that case neither the activity start nor the failure file happens.
				JSONObject info = results.getJSONObject("Data");
				Log.d(LOG_TAG, "RequestPlanInfo Data Being Received in BillingItem: Status:"+info.getString("Status")+" Payments:"+info.getInt("Payments"));

				bItem.status = info.getString("Status");
				bItem.startDate = info.getString("StartDate");
				bItem.endDate = info.getString("EndDate");
				// getInt throws when Payments is absent or not numeric, which also ends in the
				// JSONException catch before Review starts.
				bItem.numberOfPayments = info.getInt("Payments");
				bItem.amount = info.getString("Amount");

				JSONArray history = info.getJSONArray("History");
				bItem.payments = history.toString();
				Log.d(LOG_TAG,"MY HISTORY"+history.toString());
				String intentName = "Review";
					
	            intent.setClassName(ns, ns+"."+intentName);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            Log.d(LOG_TAG, "PAYMENT SERIVCE requestplanpayment: "+oHIntent.getStringExtra("processType"));
	            // The incoming processType is forwarded unchanged, so Review sees the plan request
	            // that produced this data.
	            intent.putExtra("processType",oHIntent.getStringExtra("processType"));
	            intent.putExtra("accountID", this.accountID);
	            Bundle b = new Bundle();
	            b.putSerializable("billingItemBundle", bItem);          
	            
				intent.putExtra("billingItem", b);
				getApplication().startActivity(intent);
			}
			else{
				try {
					File resultFile;
					File info = this.getDir("info", Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

					if (!resultFile.exists()) {
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					PrintWriter out = new PrintWriter(resultFile);
					out.println("false");
					out.println("Plan Results");
					out.println("Your plan information could not be retrieved.");
					out.close();
				} catch (Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sets up a payment plan through ProcessPayment. The expiration date is reformatted as in
	 * submitSaveCard, Months carries numberOfPayments, and the PIN goes as UserPass. Success needs
	 * IsSuccess to equal "true" exactly, and the billing item is saved with its updated key
	 * whatever the outcome.
	 */
	private void submitPlanPayment(Intent oHIntent, String CreditCardNumber, String ExpDate, String SecCode){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.open();
		bdb.close();
		
		Log.d(LOG_TAG, "PAYMENTSERVICE PLANPAY AMOUNT: "+bItem.amount+" "+bItem.lastAmount+" "+oHIntent.getStringExtra("paymentType")+" "+bItem.firstName);
		
		JSONClient jClient;
		boolean success = false;
		
		JSONObject packet = JSONClient.getPacket("Payments", "ProcessPayment");
		JSONObject p = new JSONObject();
		try {
			String strExpDate;
			String[] expDateParts = ExpDate.split("/");
			// For "11/26" this yields "26-11". Input without a slash throws, and the outer catch
			// only logs it, so no result file is written.
			strExpDate = expDateParts[1]+"-"+expDateParts[0];


			p.put("ClientID", cI.getClientID());
			p.put("BillingKey", bItem.billingKey);
			p.put("CardNumber", CreditCardNumber);
			p.put("ExpDate", strExpDate);
			p.put("CardCode", SecCode);
			p.put("Amount", bItem.lastAmount);
			p.put("Description", "Payment Plan made from Dental Anywhere Mobile App");
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Email", bItem.email);
			p.put("Phone", bItem.phone);
			p.put("Months", bItem.numberOfPayments);
			p.put("UserPass", bItem.pin);
			p.put("PaymentType", bItem.paymentType);
			
			packet.put("Param",p);
			
			jClient = new JSONClient(getApplicationContext());
			jClient.setIsSecure(true);
			JSONObject results = jClient.ComSecure(packet);

			Log.d(LOG_TAG, "results received: "+(results != null));
			String respMsg;


        	if(packet != null){
				try{
					// Unlike the other submits, the whole IsSuccess string is compared, with no
					// split on a colon.
					respMsg = results.getString("IsSuccess");
					if(respMsg.equals("true")){
						success = true;
					}
				} catch(Exception ex){
					Log.d(LOG_TAG, "PaymentService Respond Message is null.");
				}
				
				
				bdb.open();
				Log.d(LOG_TAG,"payment type: "+bItem.paymentType+" key: "+bItem.billingKey);
				// This path appends the item's own paymentType followed by a comma: key
				// "quickpay," with type "planpay" becomes "quickpay,planpay,". That is the same
				// comma form that requestPinValidation writes and submitCancelPlan removes.
				if(!bItem.billingKey.contains(bItem.paymentType)){
					bItem.billingKey = bItem.billingKey+bItem.paymentType+",";
				}
				Log.d("key 2:",bItem.billingKey);
				bdb.saveBilling(bItem);
				bdb.close();
				
			}
			if(success){
				try{
					File resultFile; 
					File info = this.getDir("info",Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

					if(!resultFile.exists()){
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
					}
					String transID = "";
					if(results.getString("Data") != null) {
						transID = results.getString("Data");
						Log.d(LOG_TAG, "PAYMENTSERVICE TRANSACTION_ID: "+transID);
					}
					PrintWriter out = new PrintWriter(resultFile);	
					out.println(success);
					out.println("Payment Successful");
					out.println("Your payment plan has been processed. Look for your email receipt for confirmation.");
					out.close();
				} catch(Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
				}
			}
			else {
				try{
					File resultFile; 
					File info = this.getDir("info",Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");
    	
					if(!resultFile.exists()){
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File "+info.getAbsolutePath()+"/paymentsuccess.txt was created.");
					}

					PrintWriter out = new PrintWriter(resultFile);	
					out.println(success);
					out.println("Payment Results");
					out.println("Your payment has not been processed.");
					out.close();
				} catch(Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: "+ex.getMessage());
				}
				Log.d(LOG_TAG, "Message was not a success.");
			}
		}catch(Exception ex){
			Log.d(LOG_TAG, "PaymentService Exception: "+ex.getMessage());
		}
		
	}
	
	/**
	 * Checks the client's email and PIN with the server through VerifyExistingPin. On success it
	 * reads which services the account has (planPay and quickPay, as numeric strings), adds the
	 * matching tags to billingKey, saves the item and writes a success result. Every other outcome
	 * writes a failure result.
	 */
	private void requestPinValidation(Intent oHIntent){

		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();
		
		JSONClient jClient;
		
		JSONObject packet = JSONClient.getPacket("Payments", "VerifyExistingPin");
		JSONObject p = new JSONObject(); 
		try {
			// Verification is authorized by client id, email and PIN only; no card data is sent.
			p.put("ClientID", cI.clientID);
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);
			packet.put("Param",p);
		
		jClient = new JSONClient(getApplicationContext());
		jClient.setIsSecure(true);
		JSONObject results = jClient.ComSecure(packet);

		Log.d(LOG_TAG, "results received: "+(results != null));
		String respMsg;
		boolean success = false;
		Intent intent = new Intent();
        if(results != null){
			try{
				if(results.get("Data") != null) {
					respMsg = results.getString("IsSuccess");
					if(respMsg.equals("true")) {
						success = true;
						JSONObject data = results.getJSONObject("Data");
						// Both flags arrive as strings and must parse as integers. A non-numeric
						// value throws before anything is saved; the catch below leaves success
						// false, and the failure file is written.
						int planPay = Integer.parseInt(data.getString("planPay"));
						int quickPay = Integer.parseInt(data.getString("quickPay"));
						Log.d(LOG_TAG,"Verify Pin: PlanPay:"+planPay+" QuickPay:"+quickPay);

						bdb.open();
						// Only the value 1 adds a tag: quickPay "1" and planPay "0" turn key ""
						// into "quickpay,". The trailing commas are what submitCancelPlan's
						// replace of "planpay," relies on.
						if (quickPay == 1) {
							bItem.billingKey += "quickpay,";
						}
						if (planPay == 1) {
							bItem.billingKey += "planpay,";
						}
						bdb.saveBilling(bItem);
						bdb.close();
						try {
							File resultFile;
							File info = this.getDir("info", Context.MODE_PRIVATE);
							resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

							if (!resultFile.exists()) {
								resultFile.createNewFile();
								Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
							}

							PrintWriter out = new PrintWriter(resultFile);
							out.println("true");
							out.println("Verification Successful");
							out.println("Your information was successfully validated and saved.");
							out.close();
						} catch (Exception ex) {
							Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
						}
					}
				}
			} catch (Exception e) {
				Log.d(LOG_TAG,"Respond Message is null.");
			}
        }
        // Reached when results is null, Data is missing (get throws), IsSuccess is not "true", or
        // parsing failed. The success path has already written its own file.
        if(!success) {
			try {
				File resultFile;
				File info = this.getDir("info", Context.MODE_PRIVATE);
				resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

				if (!resultFile.exists()) {
					resultFile.createNewFile();
					Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
				}

				PrintWriter out = new PrintWriter(resultFile);
				out.println("false");
				out.println("Verification Failed");
				out.println("Your information could not be validated.");
				out.close();
			} catch (Exception ex) {
				Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
			}
		}
        getApplication().startActivity(intent);
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Asks the server to delete the client's stored payment information and plan through
	 * ResetInfo, and writes a summary built from the four counts it returns. It then clears the
	 * billing item locally and saves it, regardless of the server's answer.
	 */
	private void submitResetPin(Intent oHIntent){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();
		
		JSONClient jClient;
		
		JSONObject packet = JSONClient.getPacket("Payments", "ResetInfo");
		JSONObject p = new JSONObject();
		try {
			p.put("ClientID", cI.clientID);
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);

			packet.put("Param", p);
		} catch (Exception e) {

		}
		jClient = new JSONClient(getApplicationContext());
		jClient.setIsSecure(true);
		JSONObject results = jClient.ComSecure(packet);

		Log.d(LOG_TAG, "results received: " + (results != null));
		boolean success = false;
		try {
			// A null results throws here, and a missing Data throws in getJSONObject; both land in
			// the catch below with success false.
			if (results.getJSONObject("Data") != null) {
				JSONObject info = results.getJSONObject("Data");
				// getInt throws when any of the four keys is missing, which also leaves success
				// false and skips the success file.
				int paymentExists = info.getInt("PaymentExists");
				int planExists = info.getInt("PlanExists");
				int planDeleted = info.getInt("PlanDeleted");
				int paymentDeleted = info.getInt("PaymentDeleted");

				Log.d(LOG_TAG, "PAYMENTSERVICE SubmitResetInfo:  Account:" + paymentExists + " Plan:" + planExists +
				" PlanCancelled: "+planDeleted+" AccountCancelled: "+paymentDeleted);
				String accountReset = "";
				// Each message appears only when the matching "exists" count is above zero.
				// Example: PaymentExists 1, PaymentDeleted 1 and PlanExists 0 give "Your payment
				// information has been removed from our system.\n".
				if(paymentExists > 0 && paymentDeleted == 0){
					accountReset = "Your payment information could not be removed from our system at this time.";
				}
				else if(paymentExists > 0 && paymentDeleted == 1){
					accountReset = "Your payment information has been removed from our system.";
				}

				String planReset = "";
				if(planExists > 0 && planDeleted == 0){
					planReset = "Your payment plan could not be removed from our system at this time.";
				}
				else if(planExists > 0 && planDeleted == 1){
					planReset = "Your payment plan has been removed from our system.";
				}

				// The two parts are joined by a newline even when either is empty. PaymentExists 1
				// with PaymentDeleted 0, plus PlanExists 1 with PlanDeleted 1, give two sentences
				// on two lines, while all zeros give a lone line break.
				String resultText = accountReset + "\n" + planReset;


				success = true;
				try {
					File resultFile;
					File infoDir = this.getDir("info", Context.MODE_PRIVATE);
					resultFile = new File(infoDir.getAbsolutePath() + "/paymentsuccess.txt");

					if (!resultFile.exists()) {
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File " + infoDir.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}

					PrintWriter out = new PrintWriter(resultFile);
					out.println("true");
					out.println("Account Reset Results");
					out.println(resultText);
					out.close();
				} catch (Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
			else{
				if(results != null && results.get("Message") != null){
					results.getString("Message");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The local reset runs after every outcome, so the item saved below has its amounts set to
		// "0.00", its text fields and billingKey emptied, and its PIN set to 0.
		bItem.amount = "0.00";
		bItem.firstName = "";
		bItem.lastName = "";
		bItem.lastAmount = "0.00";
		bItem.lastComments = "";
		bItem.email = "";
		bItem.address = "";
		bItem.comments = "";
		bItem.phone = "";
		bItem.pin = 0;
		bItem.zip = "";
		bItem.cardCode = "";
		bItem.cardExp = "";
		bItem.cardNumber = "";
		bItem.billingKey = "";
		bItem.quickNotes = "";
		bItem.planNotes = "";
		bdb.open();
		bdb.saveBilling(bItem);
		bdb.close();

		// Runs only when the server response could not be read. The file then reports a failed
		// reset, while the local billing item has already been cleared above.
		if(!success) {
			try {
				File resultFile;
				File info = this.getDir("info", Context.MODE_PRIVATE);
				resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

				if (!resultFile.exists()) {
					resultFile.createNewFile();
					Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
				}

				PrintWriter out = new PrintWriter(resultFile);
				out.println("false");
				out.println("Account Reset Failed");
				out.println("Your account could not be reset at this time. Please contact your dentist to cancel your account.");
				out.close();
			} catch (Exception ex) {
				Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
			}
			Log.d(LOG_TAG, "Exception Account reset was not a success.");
		}
	}

	/**
	 * Asks the server to cancel the client's plan through CancelPlan. A Data value of "1" removes
	 * the "planpay," tag from billingKey, saves the item and writes a success result; any other
	 * outcome writes the failure result.
	 */
	private void submitCancelPlan(Intent oHIntent){
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem cI = cdb.getClient();
		cdb.close();
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = oHIntent.getBundleExtra("billingItem");
		BillingItem bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();

		JSONClient jClient;

		JSONObject packet = JSONClient.getPacket("Payments", "CancelPlan");
		JSONObject p = new JSONObject();
		try {
			// Cancellation is authorized by client id, email and PIN only; no card data is sent.
			p.put("ClientID", cI.clientID);
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);

			packet.put("Param", p);
		} catch (Exception e) {

		}
		jClient = new JSONClient(getApplicationContext());
		jClient.setIsSecure(true);
		JSONObject results = jClient.ComSecure(packet);

		Log.d(LOG_TAG, "results received: " + (results != null));
		boolean success = false;
		try {
			// A null results throws here, and getString also throws when Data is missing. Both
			// fall to the catch and then to the failure block below.
			if (results.getString("Data") != null) {
				String responseData = results.getString("Data");
				// Data must be exactly the string "1". Any other value skips both writes in this
				// branch and leaves success false.
				if (responseData.equals("1")) {
					bdb.open();
					// replace removes every "planpay," occurrence, so "quickpay,planpay," becomes
					// "quickpay,". Only the comma-terminated form is matched.
					bItem.billingKey = bItem.billingKey.replace("planpay,", "");
					bdb.saveBilling(bItem);
					bdb.close();
					success = true;
					try {
						File resultFile;
						File info = this.getDir("info", Context.MODE_PRIVATE);
						resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

						if (!resultFile.exists()) {
							resultFile.createNewFile();
							Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
						}

						PrintWriter out = new PrintWriter(resultFile);
						out.println("true");
						out.println("Payment Plan Canceled");
						out.println("Your payment plan has been canceled. You can setup a new payment plan at any time.");
						out.close();
					} catch (Exception ex) {
						Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
					}
				}
			}
			else{
				try {
					File resultFile;
					File info = this.getDir("info", Context.MODE_PRIVATE);
					resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

					if (!resultFile.exists()) {
						resultFile.createNewFile();
						Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}

					PrintWriter out = new PrintWriter(resultFile);
					out.println("false");
					out.println("Failed to Cancel Plan");
					out.println("Your payment plan could not be canceled at this time. " +
							"Please contact your dentist directly to cancel your payment plan.");
					out.close();
				} catch (Exception ex) {
					Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any outcome other than Data "1" reaches this block, which writes the failed cancel.
		if(!success) {
			try {
				File resultFile;
				File info = this.getDir("info", Context.MODE_PRIVATE);
				resultFile = new File(info.getAbsolutePath() + "/paymentsuccess.txt");

				if (!resultFile.exists()) {
					resultFile.createNewFile();
					Log.d(LOG_TAG, "File " + info.getAbsolutePath() + "/paymentsuccess.txt was created.");
				}

				PrintWriter out = new PrintWriter(resultFile);
				out.println("false");
				out.println("Failed to Cancel Plan");
				out.println("Your payment plan could not be canceled at this time. " +
						"Please contact your dentist directly to cancel your payment plan.");
				out.close();
			} catch (Exception ex) {
				Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
			}
			Log.d(LOG_TAG, "Exception Account reset was not a success.");
		}
	}
}
