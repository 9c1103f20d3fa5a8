package com.brineto.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import com.brineto.dental.intents.MainActivity;

/**
 * Shows the outcome that PaymentService wrote to info/paymentsuccess.txt (line 1 true/false,
 * line 2 title, then the message). Every exit reports 102, like FeedbackResults.
 */
public class RequestAptResults extends MainActivity {
	public static final String LOG_TAG = RequestAptResults.class.getSimpleName();

	public final View.OnClickListener continueListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(102);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101 && resultCode == 102) {
			setResult(102);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.request_apt_results_screen);
		super.onCreate(savedInstanceState);

		refreshAccount(getIntent().getIntExtra("accountID", 0));

		// Set up front so that Back also returns 102.
		setResult(102);

		Button btn = (Button) findViewById(R.id.btnContinue);
		btn.setText(R.string.REQUEST_APT_RESULTS_BUTTON);
		btn.setOnClickListener(continueListener);

		TextView txt = (TextView) findViewById(R.id.resultText);
		txt.setText(Html.fromHtml(readResult(), null, null), TextView.BufferType.SPANNABLE);
	}

	// The result as HTML: the title in <h3>, then the message. A message written with line breaks
	// (e.g. "...\r\nTransaction #: ...") spans several lines, which are joined with <br/>.
	public String readResult() {
		String title = getString(R.string.REQUEST_APT_RESULTS_TITLE);
		String message = "";
		File f = new File(getDir("info", Context.MODE_PRIVATE), "paymentsuccess.txt");
		if (f.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String success = br.readLine();
				String line = br.readLine();
				if (line != null) {
					title = line;
				}
				while ((line = br.readLine()) != null) {
					message += (message.equals("") ? "" : "<br/>") + TextUtils.htmlEncode(line);
				}
				br.close();
				Log.d(LOG_TAG, "success: " + success + ", title: " + title);
			} catch (Exception ex) {
				Log.d(LOG_TAG, "EXCEPTION WHILE READING: " + ex.getMessage());
			}
		} else {
			Log.d(LOG_TAG, "no paymentsuccess.txt");
			message = TextUtils.htmlEncode(getString(R.string.REQUEST_APT_RESULTS_NONE));
		}
		return "<h3>" + TextUtils.htmlEncode(title) + "</h3>" + message;
	}
}
