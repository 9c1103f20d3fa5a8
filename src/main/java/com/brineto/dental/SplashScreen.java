package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.brineto.dental.intents.MainActivity;

/**
 * The launcher screen. It shows the practice logo, opens MobileDentist and closes when
 * MobileDentist returns, so Back from the main menu leaves the app.
 */
public class SplashScreen extends MainActivity {
	public static final String LOG_TAG = SplashScreen.class.getSimpleName();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "MobileDentist returned " + resultCode);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.splash_screen);
		super.onCreate(savedInstanceState);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		ImageView logo = (ImageView)findViewById(R.id.splashLogo);
		logo.setImageDrawable(getLogo());

		// A recreated splash screen is already waiting for the main menu it started.
		if (savedInstanceState == null) {
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), MobileDentist.class.getName());
			Log.d(LOG_TAG, "starting MobileDentist");
			startActivityForResult(intent, 101);
		}
	}
}
