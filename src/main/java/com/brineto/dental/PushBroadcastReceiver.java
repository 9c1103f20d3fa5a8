package com.brineto.dental;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PushBroadcastReceiver", "PushBroadcastReceiver OnReceive");
        // Reports RESULT_OK back to the sender of an ordered broadcast. The intent's contents are
        // not read.
        setResultCode(Activity.RESULT_OK);		
	}
	
}
