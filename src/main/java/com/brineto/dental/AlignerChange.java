/*
 * Looks up the aligner whose ID comes in alignerCurrent and shows its progress text. If the lookup
 * returns null, it shows a not-found message instead. The close button reports RESULT_OK.
 * alignerText is the single hook subclasses override to change the wording while keeping the
 * lookup and the button.
 */
package com.brineto.dental;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brineto.dental.data.AlignerDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.AlignerItem;

/**
 * Tells the user to change to the next aligner, e.g. "Time to change to aligner 6 of 10".
 * The int extra alignerCurrent holds the aligner's ID. The button returns RESULT_OK.
 */
public class AlignerChange extends MainActivity {
	public static final String LOG_TAG = AlignerChange.class.getSimpleName();

	public final View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.aligner_screen);
		super.onCreate(savedInstanceState);

		refreshAccount(getIntent().getIntExtra("accountID", 0));

		// A missing extra gives 0, which is looked up like any other ID.
		int alignerID = getIntent().getIntExtra("alignerCurrent", 0);
		AlignerDB aldb = new AlignerDB(this);
		aldb.open();
		AlignerItem item = aldb.selectAlignerWithID(alignerID);
		aldb.close();

		TextView txt = (TextView) findViewById(R.id.alignerText);
		if (item == null) {
			Log.d(LOG_TAG, "aligner not found: " + alignerID);
			txt.setText(R.string.ALIGNER_NOT_FOUND);
		} else {
			Log.d(LOG_TAG, "aligner " + alignerID + ": " + item.currentAligner + " of " + item.totalAligners);
			txt.setText(alignerText(item));
		}

		Button btn = (Button) findViewById(R.id.btnAlignerClose);
		btn.setOnClickListener(closeListener);
	}

	protected String alignerText(AlignerItem item) {
		// currentAligner is the aligner being worn, so the user changes to currentAligner + 1. For
		// example, currentAligner 5 with totalAligners 10 gives the arguments 6 and 10.
		return getString(R.string.ALIGNER_CHANGE_TEXT, item.currentAligner + 1, item.totalAligners);
	}
}
