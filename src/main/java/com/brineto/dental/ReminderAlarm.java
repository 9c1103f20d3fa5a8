package com.brineto.dental;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Fired by the alarm that AccountEdit.setReminderTimer sets. Posts the recall reminder as a
 * notification that opens MobileDentist.
 */
public class ReminderAlarm extends BroadcastReceiver {
	public static final String LOG_TAG = ReminderAlarm.class.getSimpleName();
	// GcmIntentService uses 1, so a push message and the reminder do not replace each other.
	public static final int NOTIFICATION_ID = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "recall reminder, interval: " + intent.getStringExtra("recallReminderInterval"));
		String msg = context.getString(R.string.REMINDER_ALARM_TEXT);

		Intent intentMsg = new Intent();
		intentMsg.setClassName(context.getPackageName(), MobileDentist.class.getName());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentMsg, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_stat_gcm)
				.setContentTitle(context.getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
