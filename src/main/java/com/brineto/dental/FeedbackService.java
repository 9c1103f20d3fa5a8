/*
 * Builds and sends one feedback email per start intent, then tells bound listeners it is done.
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. The "processing"
 * setting in InfoDB gates the send: only when it is 0 or less is it set to 1 and the email built
 * from every feedback item paired with its answer, then sent through JSONClient. Listeners added
 * through the binder API are notified in both cases, so a waiting screen moves on even if no email
 * was sent.
 */
package com.brineto.dental;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.FeedbackDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.JSONClient;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.ClientItem;
import com.brineto.dental.items.FeedbackItem;
import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedbackService extends IntentService {

	public final String LOG_TAG = FeedbackService.class.getSimpleName();
	  
	public FeedbackService() {
		super("ReferralService");
		// If the process dies mid-intent, the intent is delivered again when the service restarts.
		setIntentRedelivery(true);
	}
	  
	/**
	 * Shared between binder threads (add and remove) and the worker thread (notify); every access
	 * locks the list.
	 */
	private List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	  
	private ArrayList<FeedbackItem> feedbackItems;
	private ArrayList<String> answerList;

	private UpdaterApi.Stub apiEndpoint = new UpdaterApi.Stub() {

        @Override
		public void addListener(UpdateListener listener) throws RemoteException {
		    synchronized (listeners) {	
		      listeners.add(listener);
		    }
		}	    
		  
        @Override
		public void removeListener(UpdateListener listener) throws RemoteException {
		    synchronized (listeners) {	
		      listeners.remove(listener);
		    }
		}	    
	};
	  
	@Override
	public IBinder onBind(Intent intent) {
		// Only binds whose action equals this class name get the API; others get null and no
		// connection.
		if (FeedbackService.class.getName().equals(intent.getAction())) {
		  Log.d(LOG_TAG, "Bound by intent " + intent);
		  return apiEndpoint;
    	} else {
          return null;
    	}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	
		InfoDB idb = new InfoDB (getApplicationContext());
		idb.open();

		int processing = idb.getSetting("processing");
		idb.close();

		Log.d(LOG_TAG, "processing: " + processing);

		if (processing <= 0) {
		     idb = new InfoDB (getApplicationContext());
			 idb.open();
			 idb.setSetting("processing", 1);
			 idb.close();
			
			ClientDB cdb = new ClientDB(getApplicationContext());

			cdb.open();
			ClientItem clientInfo = cdb.getClient();
			cdb.close();					

            int accountID = intent.getIntExtra("accountID", 0);
			
			AccountDB adb = new AccountDB(this);
			adb.open();

			AccountItem myAccount=null;
        	// An ID of 0 or less, such as a missing extra, falls back to adb.getAccount().
        	if (accountID > 0) myAccount = adb.getAccount(accountID);
        	else myAccount = adb.getAccount();
        	adb.getAccount();
			adb.close();			
			
			JSONObject packet = JSONClient.getPacket("Emails", "SendEmail");
			JSONObject p = new JSONObject();

			JSONClient client;

			try {
			
					FeedbackDB fdb = new FeedbackDB(getApplicationContext());
					fdb.open();
					feedbackItems = fdb.getFeedback();
					fdb.close();

					answerList = intent.getStringArrayListExtra("feedbackAnswerList");
							
					String feedbackBody = "";
					// Answers are paired by position. answerList needs at least as many entries as
					// feedbackItems, or get(x) throws. The catch below then logs the error and
					// skips the send.
					for(int x=0; x < feedbackItems.size(); x++){
						FeedbackItem item = feedbackItems.get(x);
						String resp = answerList.get(x);
						// E.g. question "How was your visit?" and answer "4 out of 5" add "How was
						// your visit?\nResponse: 4 out of 5\n\n".
						feedbackBody += item.getQuestion() + "\nResponse: " + resp + "\n\n";
					}
					
					intent.getStringExtra("requestAptSchedule");


					//EMAIL FEEDBACK
					p.put("ToEmail", clientInfo.getAppointmentEmail());
			  		p.put("ToName", clientInfo.getCompanyName());
			  		p.put("ToPhone", "");
			  		p.put("FromEmail", myAccount.getEmail());
			  		p.put("FromName", myAccount.getName());
			  		p.put("FromPhone", myAccount.getPhone());
			  		p.put("Key", myAccount.getKey());
			  		p.put("Subject", "Feedback");
			  		p.put("Data", feedbackBody);
			  		p.put("EmailType", 2);
		        
			  		packet.put("Param", p);
			  		
					client = new JSONClient(getApplicationContext());
					JSONObject results = client.Com(packet);

					Log.d(LOG_TAG, "results: " + results);
					
		    } catch (Exception ex) {  
		    	// Any failure in building or sending is only logged; the listeners below are still
		    	// notified.
		    	Log.e(LOG_TAG, "Feedback was not sent: " + ex, ex);
		    }

		}
	    
		synchronized(listeners) {
		  // Iterating a copy means a removal that reaches the list during the loop does not
		  // disturb it.
		  for (UpdateListener listener : new ArrayList<UpdateListener>(listeners)) {
		    try {
					Log.d(LOG_TAG, "listener.handleUpdated() for " + listener);
					listener.handleUpdated();
		    } catch (RemoteException e) {
		      // A RemoteException from one listener is logged and the rest are still called.
		      Log.w(LOG_TAG, "Faild to notify listner: " + listener, e);
		    }
		  }
		}
	
	}
}
