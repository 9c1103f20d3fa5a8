/*
 * Shows a "being sent" screen while FeedbackService emails the collected answers, then opens
 * FeedbackResults. onCreate starts the service with the answers and binds to it. Once connected, a
 * listener is registered, and the service's handleUpdated callback leads to handleUpdateDone,
 * which unregisters, unbinds and posts to handler. The handler, on the main thread, checks and
 * sets the "finished" setting in InfoDB so the results screen opens at most once while that flag
 * stays set. Result codes flow back up: 102 from the results chain, or 53 from any child, finish
 * this screen with the same code.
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

public class FeedbackProcessing extends MainActivity {
     public final static String LOG_TAG = FeedbackProcessing.class.getSimpleName();

     /**
      * Set in onServiceConnected; stays null until the binding succeeds.
      */
     private UpdaterApi api;
     private Intent updateIntent;

     /**
      * Registered with the service; its callback arrives on a binder thread, not on the main
      * thread.
      */
     private UpdateListener.Stub collectorListener = new UpdateListener.Stub() {

    	  @Override
    	  public void handleUpdated() throws RemoteException {
               handleUpdateDone();
    	  }
     };

     private ServiceConnection serviceConn = new ServiceConnection() {

    	  public void onServiceConnected(ComponentName name, IBinder service) {
    	    Log.d(LOG_TAG, "Service connection established");

    	    // The listener can only be added here, because api exists only once the connection is
    	    // made.
    	    api = UpdaterApi.Stub.asInterface(service);
    	    try {
    	      Log.d(LOG_TAG, "add listener");
    	      api.addListener(collectorListener);
    	    } catch (RemoteException e) {
    	      Log.e(LOG_TAG, "Failed to add listener", e);
    	    }
    	  }

    	  public void onServiceDisconnected(ComponentName name) {
    	    Log.i(LOG_TAG, "Service connection closed");
    	  }
     };

     /**
      * Created during construction on the main thread, so messages sent from the binder callback
      * are handled there, where starting an activity is allowed.
      */
     public Handler handler = new Handler() {
       public void handleMessage(Message m) {

  		   InfoDB idb = new InfoDB (getApplicationContext());
		   idb.open();

		   int finished = idb.getSetting("finished");
		   idb.close();

 		   Log.d(LOG_TAG, "finished: " + finished);

 		   // The flag keeps a repeated completion message from opening a second results screen;
 		   // nothing here resets it.
 		   if (finished <= 0) {
 		        idb = new InfoDB (getApplicationContext());
				idb.open();
				idb.setSetting("finished", 1);
				idb.close();

       		   Intent i = new Intent();
       		   String ns = getApplicationContext().getPackageName();
       		   i.setClassName(ns, FeedbackResults.class.getName());
       		   i.putExtra("accountID", myAccount.getID());
    	       startActivityForResult(i,  101);
      		 }

       }
     };

     /**
      * Unbinding here stops later callbacks; the empty message with what 0 only wakes the handler,
      * which ignores its contents.
      */
     private void handleUpdateDone() {
       try {
         api.removeListener(collectorListener);
         unbindService(serviceConn);
       } catch (Throwable t) {
     	  Log.w(LOG_TAG, "Failed to unbind from service", t);
       }

       Log.i(LOG_TAG, "update complete");

       handler.sendEmptyMessage(0);
   }

   @Override
   public void onDestroy() {
     super.onDestroy();
     // api is null if the service never connected; the connection is unbound all the same.
     try {
       if (api != null) api.removeListener(collectorListener);
       unbindService(serviceConn);
     } catch (Throwable t) {
       Log.w(LOG_TAG, "Failed to unbind from service", t);
     }
   }
   
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);
	   savedInstanceState.putInt("accountID", myAccount.getID());
	   savedInstanceState.putInt("stateChanged", 1);   
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
	   super.onRestoreInstanceState(savedInstanceState);
	   int accountID = savedInstanceState.getInt("accountID");
	   refreshAccount(accountID);   
   }

   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
	      // 53 is passed up whatever the request code, so a 53 from any child closes this screen
	      // too.
	      if (resultCode == 53) {
	         	 setResult(53);
	         	 finish();
	     }
	     else if (requestCode == 101 && resultCode == 102) {
	    	 setResult(102);
	    	 finish();
	     }
   }   

   @Override
   public void onCreate(Bundle savedInstanceState) { 
       setContentView(R.layout.processing_screen);

	   super.onCreate(savedInstanceState);

       // Default result: leaving before the results screen appears reports 53 to the caller.
       setResult(53);

       int accountID = getIntent().getIntExtra("accountID", 0);
       refreshAccount(accountID);

       TextView txtProcess = (TextView) findViewById(R.id.processingText);
       txtProcess.setText("Your feedback is being sent...");

  	   // The action must be FeedbackService's class name, because its onBind returns the API only
  	   // for that action.
  	   updateIntent = new Intent(FeedbackService.class.getName());
  	   updateIntent.setClass(this, FeedbackService.class);
  	   updateIntent.putExtra("accountID", myAccount.getID());
  	   updateIntent.putStringArrayListExtra("feedbackAnswerList", getIntent().getStringArrayListExtra("feedbackAnswerList"));
  	   updateIntent.putExtra("requestAptSchedule", getIntent().getStringExtra("requestAptSchedule"));
  	   updateIntent.putExtra("treatmentName", getIntent().getStringExtra("treatmentName"));
  	   startService(updateIntent);
    
  	   // Flags 0 do not create the service, so startService above must come first for there to be
  	   // one to bind to.
  	   bindService(updateIntent, serviceConn, 0);
   }    
}
