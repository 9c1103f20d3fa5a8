/*
 * Shows a "Processing..." screen while PaymentService carries out the payment operation named by
 * the processType extra. onCreate copies this screen's extras into a service intent, then starts
 * and binds the service. On connection collectorListener is registered. When the service calls
 * handleUpdated, the listener is removed, the binding dropped and a message posted to handler. The
 * handler opens RequestAptResults once per run, guarded by the "finished" setting in InfoDB.
 * Result 53 is the default; 53 or 102 coming back from a child closes this screen with the same
 * code.
 */
package com.brineto.dental;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import com.brineto.dental.data.InfoDB;
import com.brineto.dental.intents.MainActivity;
import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;

public class PaymentProcessing extends MainActivity {
	public static final String LOG_TAG = PaymentProcessing.class.getSimpleName();
	/**
	 * Set in onServiceConnected and stays null until the service has connected.
	 */
	private UpdaterApi api;
	private Intent updateIntent;
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// api is null if the service never connected; the connection is unbound all the same. The
		// listener may already be removed and the service unbound by handleUpdateDone, which the
		// catch absorbs.
		try {
			if (api != null) api.removeListener(collectorListener);
			unbindService(serviceConn);
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Failed to unbind from service", t);
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onRestoreInstanceState can reload the same account through refreshAccount.
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// getInt returns 0 if the key is missing, for example when the state came from elsewhere.
		int accountID = inState.getInt("accountID");
		
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (resultCode == 53) {
			setResult(53);
			finish();
		}
		else if (requestCode == 101 && resultCode == 102) { 
			setResult(102);
			finish();			
		}
	}
	
	/**
	 * Called from collectorListener, so it runs on a binder thread; UI work is left to handler,
	 * which runs on the thread that created this activity.
	 */
	private void handleUpdateDone() {
		try {
			api.removeListener(collectorListener);
			unbindService(serviceConn);
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Failed to unbind from service", t);
		}	
		
		Log.i(LOG_TAG, "update complete");
		// The message carries nothing; handleMessage reads all it needs from InfoDB.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * A Stub so the service can call back across the binding when its work is done.
	 */
	private UpdateListener.Stub collectorListener = new UpdateListener.Stub() {
		@Override
		public void handleUpdated() throws RemoteException {
			handleUpdateDone();			
		}
	};
	
	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOG_TAG, "Service connection established");
			api = UpdaterApi.Stub.asInterface(service);
			try {
				Log.d(LOG_TAG, "add listener");
				// If this fails, the listener is not registered, so this screen gets no completion
				// callback through it.
				api.addListener(collectorListener);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to add listener", e);
			}			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOG_TAG, "Service connection closed");
		}
	};
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();
			// QuickComment sets "finished" to 0 before starting this screen; writing 1 below means
			// a second completion does not open the results screen again.
			int finished = idb.getSetting("finished");
			idb.close();

			Log.d(LOG_TAG, "finished: " + finished);
			if (finished <= 0) {
				idb = new InfoDB(getApplicationContext());
				idb.open();
				idb.setSetting("finished", 1);
				idb.close();
				
				Intent intent = new Intent();
				String ns     = getApplicationContext().getPackageName();
		        intent.setClassName( ns, RequestAptResults.class.getName() );
		        // Request code 101 matches onActivityResult, so a 102 from the results screen
		        // closes this one too.
		        intent.putExtra( "accountID", myAccount.getID() );
		        startActivityForResult( intent, 101 );
			}
		}
	};
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		  String processType = "";
		  setContentView(R.layout.processing_screen);
		  super.onCreate(savedInstanceState);
		  
		  // Default result, returned if the user leaves before any child screen sets another.
		  setResult(53);
		  
		  // Falls back to account ID 0 when the caller passed none.
		  int accountID = getIntent().getIntExtra("accountID", 0);
		  
		  refreshAccount(accountID);
		  
		  TextView viewText = (TextView)findViewById(R.id.processingText);
		  viewText.setText("Processing...");
	
		  // The caller must supply processType; getStringExtra returns null when it is missing,
		  // and equals would then fail. A value matching none of the nine strings leaves
		  // processType as "" for the service.
		  if(getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT))){
			   processType = getResources().getString(R.string.PAY_SUBMIT_PAYMENT);
		  }

		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))){
			   processType = getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_REQUEST_PAYMENT))){
			   processType = getResources().getString(R.string.PAY_REQUEST_PAYMENT);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))){
			   processType = getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT))){
			   processType = getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT))){
			   processType = getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_REQUEST_VALID_PIN))){
			   processType = getResources().getString(R.string.PAY_REQUEST_VALID_PIN);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_SUBMIT_RESET))){
				processType = getResources().getString(R.string.PAY_SUBMIT_RESET);
		  }
		  else if(getIntent().getStringExtra("processType").equals( getResources().getString(R.string.PAY_CANCEL_PLAN_PAYMENT))){
			   processType = getResources().getString(R.string.PAY_CANCEL_PLAN_PAYMENT);
		  }
		  
		  updateIntent = new Intent(PaymentService.class.getName());
		  updateIntent.setClass(this, PaymentService.class);
		  // The billing item, payment type and card details this screen was given go on too.
		  updateIntent.putExtras(getIntent());
		  updateIntent.putExtra("accountID", myAccount.getID());
		  updateIntent.putExtra("processType", processType);
		  startService(updateIntent);		
		  // Flag 0 does not create the service. startService above has already done that, so the
		  // service keeps running after unbindService.
		  bindService(updateIntent, serviceConn, 0);		
	 }
}
