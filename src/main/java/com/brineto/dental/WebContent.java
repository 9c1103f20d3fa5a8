package com.brineto.dental;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brineto.dental.intents.MainActivity;

/**
 * Shows HTML content with up to two buttons. A button's action is either a screen of this app
 * (started with accountID and contentID) or an intent action run on the button's content, such as
 * android.intent.action.DIAL on "tel:...".
 */
public class WebContent extends MainActivity {
	public static final String LOG_TAG = WebContent.class.getSimpleName();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 102 closes this screen and is passed up.
		if (requestCode == 101 && resultCode == 102) {
			setResult(102);
			finish();
		}
	}

	private void doAction(String action, String content) {
		Log.d(LOG_TAG, "action: " + action + ", content: " + content);
		if (action == null) return;

		String ns = getApplicationContext().getPackageName();
		if (action.startsWith(WebContent.class.getPackage().getName() + ".")) {
			Intent intent = new Intent();
			intent.setClassName(ns, action);
			intent.putExtra("accountID", myAccount.getID());
			intent.putExtra("contentID", getIntent().getIntExtra("contentID", 0));
			startActivityForResult(intent, 101);
		}
		else {
			Intent intent = (content == null) ? new Intent(action) : new Intent(action, Uri.parse(content));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w(LOG_TAG, "No activity for " + action, e);
				showAlert("This action is not available on this device.");
			}
		}
	}

	public final View.OnClickListener leftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doAction(getIntent().getStringExtra("leftAction"), getIntent().getStringExtra("leftContent"));
		}
	};

	public final View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doAction(getIntent().getStringExtra("rightAction"), getIntent().getStringExtra("rightContent"));
		}
	};

	/**
	 * Same rules as PlanPayStart: content containing "tel" hides the button on a device without a
	 * phone (or when the content is empty); otherwise a missing title hides it.
	 */
	private void setupButton(int id, String title, String content, View.OnClickListener listener) {
		Button btn = (Button)findViewById(id);
		btn.setOnClickListener(listener);
		btn.setText(title);

		if (content != null && content.indexOf("tel") > -1) {
			TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			boolean hasPhone = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (!hasPhone || content.equals("")) btn.setVisibility(View.GONE);
		}
		else if (title == null) {
			btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bill_pay_splash_screen);
		super.onCreate(savedInstanceState);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		String leftTitle = getIntent().getStringExtra("leftTitle");
		String rightTitle = getIntent().getStringExtra("rightTitle");
		setupButton(R.id.btnLeft, leftTitle, getIntent().getStringExtra("leftContent"), leftListener);
		setupButton(R.id.btnRight, rightTitle, getIntent().getStringExtra("rightContent"), rightListener);

		LinearLayout btnMenu = (LinearLayout)findViewById(R.id.btnMenu);
		if (leftTitle == null && rightTitle == null) btnMenu.setVisibility(View.GONE);

		WebView web = (WebView)findViewById(R.id.billPaySplash);
		String content = getIntent().getStringExtra("htmlContent");
		Log.d(LOG_TAG, "content: " + content);
		// A file:// base lets the page show images from the app's private folders.
		web.getSettings().setAllowFileAccess(true);
		web.loadDataWithBaseURL("file:///", content, "text/html", "UTF-8", null);
	}
}
