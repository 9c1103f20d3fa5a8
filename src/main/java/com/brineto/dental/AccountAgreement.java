/*
 * Displays the agreement as HTML and, when the user agrees, starts AccountProcessing as request
 * 101 with this screen's extras plus agreementChecked. When a started screen returns RESULT_OK, 55
 * or 102, that code is passed back unchanged to this screen's caller and the screen closes. Any
 * other result keeps the screen open.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brineto.dental.intents.MainActivity;

/**
 * Shows the agreement. "I Agree" runs AccountProcessing with the extras this screen was given and
 * agreementChecked set, so DataService stores the agreement.
 */
public class AccountAgreement extends MainActivity {
	public static final String LOG_TAG = AccountAgreement.class.getSimpleName();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "request code: " + requestCode + ", result code: " + resultCode);
		// AccountEdit handles these: RESULT_OK (dentist not found), 55 and 102.
		if (resultCode == RESULT_OK || resultCode == 55 || resultCode == 102) {
			// The caller gets the same code AccountProcessing produced, e.g. 102 comes back as
			// 102.
			setResult(resultCode);
			finish();
		}
	}

	public final View.OnClickListener agreeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
			// Every extra this screen received is copied, so accountID and the caller's other
			// extras reach AccountProcessing and, through it, DataService.
			intent.putExtras(getIntent());
			intent.putExtra("agreementChecked", true);
			// onActivityResult ignores the request code, so only the result code decides.
			startActivityForResult(intent, 101);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_agreement_screen);
		super.onCreate(savedInstanceState);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		String agreement = getContent(getResources().getString(R.string.KEY_AGREEMENT), getResources().getString(R.string.AGREEMENT));
		TextView txt = (TextView)findViewById(R.id.agreementText);
		// With a null image getter and tag handler, images are not loaded and unknown tags are
		// ignored.
		txt.setText(Html.fromHtml(agreement, null, null), TextView.BufferType.SPANNABLE);

		Button btn = (Button)findViewById(R.id.btnAgree);
		btn.setOnClickListener(agreeListener);
	}
}
