/*
 * Handles one rating question in the feedback flow. onCreate loads the item named by "feedbackID",
 * finds the item that follows by priority, and restores any saved response onto the seek bar. On
 * Next the rating is inserted into a copy of the answer list at "feedbackIndex", and the screen
 * for the next item's type is started with the index raised by one; with no next item it goes to
 * FeedbackEnd. A 102 result from the screens it started closes this one as well.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineto.dental.data.FeedbackDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.FeedbackItem;

import java.util.ArrayList;

public class FeedbackScale extends MainActivity 
{
	public final static String LOG_TAG = FeedbackScale.class.getSimpleName();
	
    private int feedbackItemID;
    private int feedbackItemPriority;
    /**
     * -1 means this is the last item; set in onCreate before Next can be tapped.
     */
    private int nextFeedbackItemID;
    
    private SeekBar seek;
	
    
   	public final View.OnClickListener feedbackNext = new View.OnClickListener() {
		public void onClick(View v) {
		      String intentName;
		      
			  // The caller must pass "feedbackAnswerList"; if it is missing, the copy throws. The
			  // answer goes into a copy, so a second Next after coming back adds it only once.
			  ArrayList<String> answerList = new ArrayList<String>(getIntent().getStringArrayListExtra("feedbackAnswerList"));
			  // The index is this question's position; e.g. index 2 with list ["Y", "text"] and
			  // progress 2 gives ["Y", "text", "3 out of 5"]. An index beyond the list size makes
			  // add throw.
			  answerList.add(getIntent().getIntExtra("feedbackIndex", 0), (seek.getProgress() + 1) + " out of 5");
			  			  
		      if(nextFeedbackItemID != -1){
		    	  FeedbackDB fdb = new FeedbackDB(getApplicationContext());
			      fdb.open();
				  FeedbackItem feedbackItem = fdb.getFeedbackById(nextFeedbackItemID);
				  fdb.close();
				  String feedbackType = feedbackItem.getType();
				  
				  // Any type other than these three, such as an unknown one, ends the flow at
				  // FeedbackEnd.
				  if(feedbackType.equals("open")) intentName = "FeedbackOpen";
				  else if(feedbackType.equals("rating")) intentName = "FeedbackScale";
				  else if(feedbackType.equals("yesno")) intentName = "FeedbackYesNo";
				  else intentName = "FeedbackEnd";

				  Intent i = new Intent();
	    		  String ns = getApplicationContext().getPackageName();
	    		  // Class names are built from the package name, so the target activities must sit
	    		  // in the package that getPackageName returns.
	    		  i.setClassName(ns, ns + "." + intentName);
	    		  i.putExtra("feedbackID", nextFeedbackItemID);
	    		  i.putExtra("feedbackIndex", getIntent().getIntExtra("feedbackIndex", 0) + 1);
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
		    	  // Passes -1 here, since no next item exists.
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
  	     // 102 means the flow has finished further down; passing it on lets each earlier question
  	     // screen close.
  	     if (requestCode == 101 && resultCode == 102) {
  	    	 setResult(102);
  	    	 finish();
  	     }
  	 }
     
    @Override
	  public void onCreate(Bundle savedInstanceState) {       
		 setContentView(R.layout.feedback_scale);   
	     super.onCreate(savedInstanceState);
		 
		 
	     int accountID = getIntent().getIntExtra("accountID", 0);
	     refreshAccount(accountID);
	   
 	     // Without any extras getExtras returns null and this line throws; a missing ID reads as
 	     // 0.
 	     int feedbackID = getIntent().getExtras().getInt("feedbackID");
 	     
 	     Log.d(LOG_TAG, "Feedback ID = " + feedbackID);
 	     
 	     FeedbackDB fdb = new FeedbackDB (getApplicationContext());
		 fdb.open();
		 FeedbackItem feedbackItem = fdb.getFeedbackById(feedbackID);
		 
		 feedbackItemID = feedbackItem.getFeedbackID();
		 feedbackItemPriority = feedbackItem.getPriority();
		 
		 // The next item is chosen from this item's priority, not from its ID.
		 FeedbackItem nextFeedbackItem = fdb.getNextFeedback(feedbackItemPriority);
		 if(nextFeedbackItem == null) {
			 Log.d(LOG_TAG, "NFBI is null");
			 nextFeedbackItemID = -1; 
		 }
		 else{ nextFeedbackItemID = nextFeedbackItem.getFeedbackID();} 
		 
		 fdb.close();
		 
	     TextView txt = (TextView) findViewById(R.id.scaleQuestion);
	     txt.setText(feedbackItem.getQuestion());
	   	   
	     seek = (SeekBar) findViewById(R.id.inpScaleBar);
	     // The stored response is used as the progress unchanged, without the +1 added on Next; a
	     // non-numeric value makes parseInt throw.
	     if(!feedbackItem.getResponse().equals("")){
	    	 int responseVal = Integer.parseInt(feedbackItem.getResponse());
	    	 seek.setProgress(responseVal);
	     }
	   
	     Button btn = (Button) findViewById(R.id.btnScaleNext);
   	     btn.setOnClickListener(feedbackNext);
	}
    
}
