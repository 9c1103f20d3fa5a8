/*
 * Handles one yes/no question in the feedback flow, driven the same way as the rating screen.
 * onCreate loads the item named by "feedbackID", looks up the following item by priority, and
 * checks the radio button that matches a saved "Y" or "N" response. Next inserts "Y", "N" or an
 * empty string into a copy of the answer list at "feedbackIndex" and starts the screen for the
 * next item's type with the index plus one, or FeedbackEnd when none follows. A 102 result from
 * those screens finishes this one with 102.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brineto.dental.data.FeedbackDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.FeedbackItem;

import java.util.ArrayList;

public class FeedbackYesNo extends MainActivity 
{
	public final static String LOG_TAG = FeedbackYesNo.class.getSimpleName();
	
    private int feedbackItemID;
    private int feedbackItemPriority;
    /**
     * -1 marks the last question; any other value is the ID passed on as "feedbackID".
     */
    private int nextFeedbackItemID;
	

   	public final View.OnClickListener feedbackNext = new View.OnClickListener() {
		public void onClick(View v) {
		      String intentName;
		      
			  // The caller must pass "feedbackAnswerList"; if it is missing, the copy throws. The
			  // answer goes into a copy, so a second Next after coming back adds it only once.
			  ArrayList<String> answerList = new ArrayList<String>(getIntent().getStringArrayListExtra("feedbackAnswerList"));

			  // Stays empty when neither button is checked, so the answer list still gets an entry
			  // at this position.
			  String yesOrNo = "";
			  
			  RadioButton rbtn = (RadioButton) findViewById(R.id.chkYes);
		      if (rbtn.isChecked()) yesOrNo = "Y";

			  // Checked after Yes, so if both were set the answer would be "N".
			  rbtn = (RadioButton) findViewById(R.id.chkNo);
		      if (rbtn.isChecked()) yesOrNo = "N";
			  
			  // Insert, not set: e.g. index 1 with list ["4 out of 5"] gives ["4 out of 5", "Y"];
			  // the list grows by one per screen.
			  answerList.add(getIntent().getIntExtra("feedbackIndex", 0), yesOrNo);

		    	  
		      if(nextFeedbackItemID != -1){
		    	  FeedbackDB fdb = new FeedbackDB(getApplicationContext());
			      fdb.open();
				  FeedbackItem feedbackItem = fdb.getFeedbackById(nextFeedbackItemID);
				  fdb.close();
				  String feedbackType = feedbackItem.getType();
				  
				  // Types other than "open", "rating" and "yesno" end the flow at FeedbackEnd.
				  if(feedbackType.equals("open")) intentName = "FeedbackOpen";
				  else if(feedbackType.equals("rating")) intentName = "FeedbackScale";
				  else if(feedbackType.equals("yesno")) intentName = "FeedbackYesNo";
				  else intentName = "FeedbackEnd";

				  Intent i = new Intent();
	    		  String ns = getApplicationContext().getPackageName();
	    		  i.setClassName(ns, ns + "." + intentName);
	    		  i.putExtra("feedbackIndex", getIntent().getIntExtra("feedbackIndex", 0) + 1);
	    		  i.putExtra("feedbackID", nextFeedbackItemID);
	    		  i.putStringArrayListExtra("feedbackAnswerList", answerList);
	    		  i.putExtra("accountID", myAccount.getID());
	    		  i.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
	  	     	  startActivityForResult(i,  101);
		      
		      }
		      else {
		    	  Intent i = new Intent();
		    	  String ns = getApplicationContext().getPackageName();
		    	  i.setClassName(ns, ns + ".FeedbackEnd");
		    	  i.putExtra("feedbackIndex", getIntent().getIntExtra("feedbackIndex", 0) + 1);
		    	  // -1 here, since no next item exists.
		    	  i.putExtra("feedbackID", nextFeedbackItemID);
		    	  i.putStringArrayListExtra("feedbackAnswerList", answerList);
		    	  i.putExtra("accountID", myAccount.getID());
		    	  i.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
		    	  startActivityForResult(i,  101);
		      }
 	  	 }
 	 };  
 	 
     @Override
  	 public void onSaveInstanceState(Bundle savedInstanceState) {
  	     super.onSaveInstanceState(savedInstanceState);
   	       	     
  	     savedInstanceState.putInt("accountID", myAccount.getID());
  	 }
  	
     @Override
  	 public void onRestoreInstanceState(Bundle savedInstanceState) {
  		super.onRestoreInstanceState(savedInstanceState);

  	    int accountID = savedInstanceState.getInt("accountID");
  	    refreshAccount(accountID);
  		
  	}

      @Override
      protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
          Log.d(LOG_TAG, "request code: " + requestCode);  
          // 102 unwinds the chain: each question screen finishes with the same code once its child
          // does.
          if (requestCode == 101 && resultCode == 102) {
  	    	 setResult(102);
  	    	 finish();
  	     }
  	 }
     
    @Override
	  public void onCreate(Bundle savedInstanceState) {       
		 setContentView(R.layout.feedback_yesno);   
	     super.onCreate(savedInstanceState);
		 
		 
	     int accountID = getIntent().getIntExtra("accountID", 0);
	     refreshAccount(accountID);
	   
 	     // Throws if the intent carries no extras; a missing ID reads as 0.
 	     int feedbackID = getIntent().getExtras().getInt("feedbackID");
 	     
 	     FeedbackDB fdb = new FeedbackDB(getApplicationContext());
		 fdb.open();	     
		 FeedbackItem feedbackItem = fdb.getFeedbackById(feedbackID);

		 feedbackItemID = feedbackItem.getFeedbackID();
		 feedbackItemPriority = feedbackItem.getPriority();
		 // The next screen is whatever item getNextFeedback returns for this item's priority.
		 FeedbackItem nextFeedbackItem = fdb.getNextFeedback(feedbackItemPriority);
		 if(nextFeedbackItem == null) {
			 Log.d(LOG_TAG, "NFBI is null");
			 nextFeedbackItemID = -1; 
		 }
		 else nextFeedbackItemID = nextFeedbackItem.getFeedbackID();
		 
		 
		 fdb.close();
		 
	     TextView txt = (TextView) findViewById(R.id.yesNoQuestion);
	     txt.setText(feedbackItem.getQuestion());
	   
	     // Any response other than "Y" or "N", including empty, leaves both buttons as the layout
	     // sets them.
	     if(feedbackItem.getResponse().equals("Y")) {
		     RadioButton rbtn = (RadioButton) findViewById(R.id.chkYes);
		     rbtn.setChecked(true);
	     }
	     else if (feedbackItem.getResponse().equals("N")) {
		     RadioButton rbtn = (RadioButton) findViewById(R.id.chkNo);
		     rbtn.setChecked(true);
	     }
	     
	     Button btn = (Button) findViewById(R.id.btnYesNoNext);
   	     btn.setOnClickListener(feedbackNext);
   	     
	}
    
}
