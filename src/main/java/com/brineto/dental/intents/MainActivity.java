package com.brineto.dental.intents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brineto.dental.R;
import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.items.AccountItem;

import java.io.File;
import java.util.Arrays;

/**
 * The base screen. Subclasses call setContentView before super.onCreate, so the layout exists
 * here. It holds the current account and the account count, and gives the alert dialog, the
 * server's content texts, the client's logo and home images, page tracking and layout inflation.
 */
public class MainActivity extends Activity {
	protected final String LOG_TAG = getClass().getSimpleName();

	protected AccountItem myAccount;
	protected int accounts;
	// Subclasses that draw the logo themselves set this to false before super.onCreate.
	protected boolean doLogo = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (doLogo) {
			View logo = findViewById(R.id.logo);
			if (logo instanceof ImageView) {
				((ImageView) logo).setImageDrawable(getLogo());
			}
		}
	}

	/**
	 * Loads the account with this ID into myAccount, or the main account when the ID is not above
	 * 0 (or the row is gone), and refreshes the account count.
	 */
	protected void refreshAccount(int accountID) {
		AccountDB adb = new AccountDB(this);
		adb.open();
		myAccount = null;
		if (accountID > 0) {
			myAccount = adb.getAccount(accountID);
		}
		if (myAccount == null) {
			myAccount = adb.getAccount();
		}
		accounts = adb.count();
		adb.close();
	}

	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	/**
	 * The server's content text for the key, or the default when the server sent none.
	 */
	public String getContent(String key, String defaultValue) {
		InfoDB idb = new InfoDB(this);
		idb.open();
		String content = idb.getContent(key);
		idb.close();

		if (content == null || content.equals("")) {
			return defaultValue;
		}
		return content;
	}

	public String getContent(int keyResId, int defaultResId) {
		return getContent(getString(keyResId), getString(defaultResId));
	}

	/**
	 * The client's logo saved by DataService in the "logos" folder, or the placeholder. The logo
	 * is the first file by name that is not the home image and has no ':' (those are the logos of
	 * the select-a-dentist list, saved as "LogoName:ClientID").
	 */
	public Drawable getLogo() {
		for (File f : logoFiles()) {
			if (f.isFile() && !isHomeFile(f.getName()) && f.getName().indexOf(':') < 0) {
				Drawable d = Drawable.createFromPath(f.getAbsolutePath());
				if (d != null) {
					return d;
				}
			}
		}
		return getResources().getDrawable(R.drawable.logo);
	}

	/**
	 * The home image saved by DataService as "home" plus HomeExt in the "logos" folder, or null.
	 */
	public Drawable getHomeImage() {
		for (File f : logoFiles()) {
			if (f.isFile() && isHomeFile(f.getName())) {
				return Drawable.createFromPath(f.getAbsolutePath());
			}
		}
		return null;
	}

	public void trackPage(String path) {
		Log.d(LOG_TAG, "trackPage: " + path);
	}

	public View getLayoutView(int layoutResId) {
		return getLayoutInflater().inflate(layoutResId, null);
	}

	private File[] logoFiles() {
		File[] files = getDir("logos", Context.MODE_PRIVATE).listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static boolean isHomeFile(String name) {
		return name.equals("home") || name.startsWith("home.");
	}
}
