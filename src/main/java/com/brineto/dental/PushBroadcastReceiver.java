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
        // Hands the received push, extras and all, to GcmIntentService, then reports RESULT_OK
        // back to the sender of an ordered broadcast.
        context.startService(new Intent(intent).setClass(context, GcmIntentService.class));
        setResultCode(Activity.RESULT_OK);		
	}
	
}
