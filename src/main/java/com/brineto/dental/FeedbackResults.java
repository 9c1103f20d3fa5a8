/*
 * Final screen of the feedback flow: shows the completion text and a Main Menu button, and reports
 * 102 to FeedbackProcessing, which passes it up the question screens so the whole chain closes.
 * The "processing" setting is read only to be logged.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brineto.dental.data.InfoDB;
import com.brineto.dental.intents.MainActivity;

public class FeedbackResults extends MainActivity {
     public final static String LOG_TAG = FeedbackResults.class.getSimpleName();

 	 /**
 	  * Returns 102, which each caller in the chain treats as the signal to finish in turn.
 	  */
 	 public final View.OnClickListener continueListener = new View.OnClickListener() {
 		 public void onClick(View v) {
 			   setResult(102);
 			   finish();
 	  	 }
 	 };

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
	     if (requestCode == 101 && resultCode == 102) {
	    	 setResult(102);
	    	 finish();
	     }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) { 
       setContentView(R.layout.request_apt_results_screen);

	   super.onCreate(savedInstanceState);

       int accountID = getIntent().getIntExtra("accountID", 0);
       refreshAccount(accountID);

       // Set at start so that leaving by Back also returns 102, not only the button.
       setResult(102);

       Button btn = (Button) findViewById(R.id.btnContinue);
       btn.setText("Main Menu");
 	   btn.setOnClickListener(continueListener);
 	   
 	   // Text is looked up through getContent with a resource key and a resource fallback, then
 	   // rendered as HTML.
 	   String completeContent = getContent(getResources().getString(R.string.KEY_FEEDBACK_COMPLETE_CONTENT), getResources().getString(R.string.FEEDBACK_COMPLETE_CONTENT));
 	   
	   TextView txt = (TextView) findViewById(R.id.resultText);
   	   txt.setText(Html.fromHtml(completeContent, null, null), TextView.BufferType.SPANNABLE);     
   	   
   	   InfoDB idb = new InfoDB(getApplicationContext());
   	   idb.open();

   	   int processing = idb.getSetting("processing");
   	   idb.close();

   	   Log.d(LOG_TAG, "processing: " + processing);   	   

   }    
}
