package com.brineto.dental;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import com.brineto.dental.intents.MainActivity;
import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;

import java.io.File;

/**
 * Shown while DataService updates the practice's data. When the service reports that it is done,
 * it returns RESULT_OK if the dentist could not be found (DataService left temp/nodentist.txt),
 * otherwise 102.
 */
public class AccountProcessing extends MainActivity {
	public static final String LOG_TAG = AccountProcessing.class.getSimpleName();
	private UpdaterApi api;
	private Intent updateIntent;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// api is null if the service never connected; the connection is unbound all the same.
		// handleUpdateDone may already have unbound, which the catch absorbs.
		try {
			if (api != null) api.removeListener(collectorListener);
			unbindService(serviceConn);
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Failed to unbind from service", t);
		}
	}

	private void handleUpdateDone() {
		try {
			api.removeListener(collectorListener);
			unbindService(serviceConn);
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Failed to unbind from service", t);
		}

		Log.i(LOG_TAG, "update complete");
		// handleUpdated runs on a binder thread; the handler moves the rest to the main thread.
		handler.sendEmptyMessage(0);
	}

	private UpdateListener.Stub collectorListener = new UpdateListener.Stub() {
		@Override
		public void handleUpdated() throws RemoteException {
			handleUpdateDone();
		}
	};

	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOG_TAG, "Service connection established");
			api = UpdaterApi.Stub.asInterface(service);
			try {
				Log.d(LOG_TAG, "add listener");
				api.addListener(collectorListener);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Failed to add listener", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOG_TAG, "Service connection closed");
		}
	};

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File noDentFile = new File(getDir("temp", Context.MODE_PRIVATE), "nodentist.txt");
			Log.d(LOG_TAG, "dentist not found: " + noDentFile.exists());
			// RESULT_OK tells AccountEdit that the dentist could not be found.
			if (noDentFile.exists()) {
				noDentFile.delete();
				setResult(RESULT_OK);
			}
			else {
				setResult(102);
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.processing_screen);
		super.onCreate(savedInstanceState);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		TextView viewText = (TextView)findViewById(R.id.processingText);
		viewText.setText("Updating...");

		// The action must equal DataService's class name (its onBind checks it); the class is set
		// too, because a service intent must be explicit. The extras given to this screen
		// (accountID, clientID, sendSignupEmail, agreementChecked, version) go on to the service.
		updateIntent = new Intent(DataService.class.getName());
		updateIntent.setClass(this, DataService.class);
		updateIntent.putExtras(getIntent());
		startService(updateIntent);
		bindService(updateIntent, serviceConn, 0);
	}
}
