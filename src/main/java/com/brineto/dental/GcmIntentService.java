/*
 * Handles each incoming GCM intent on the IntentService worker thread and ignores intents with no
 * extras. Send-error and deleted-message types only post a notification that shows the extras. A
 * regular message waits about 25 seconds and then rebroadcasts its message, id, time and type
 * extras inside this app's package as "PushNotificationItem". It then stores them in InfoDB and
 * finally shows the message as a notification. Type "1" is stored as a push message, and any other
 * type is stored as a quick fill whose time string is also recorded as the "quickfill" version in
 * UpdateDB.
 */
package com.brineto.dental;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.UpdateDB;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Every notify call reuses this ID, so a new notification replaces the one already shown
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Log lines from this service carry SplashScreen's simple name as their tag.
	 */
	public static final String LOG_TAG = SplashScreen.class.getSimpleName();


	public GcmIntentService() {
		// The name passed to IntentService names its worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any other message
			 * types are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// This loop represents the service doing some work.
				for (int i = 0; i < 5; i++) {
					// Five passes of a 5-second sleep delay storing and notifying by about 25
					// seconds; an interrupt only cuts that one sleep short.
					Log.i(LOG_TAG, "Working... " + (i + 1)
							+ "/5 @ " + SystemClock.elapsedRealtime());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				Log.i(LOG_TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				
				//Broadcast push notification
				String pushMessage	= extras.getString("message");
				String pushID		= extras.getString("id");
				String pushTime		= extras.getString("time");
				String pushType		= extras.getString("type");
				
				Log.d(LOG_TAG,"Push Bundle: ID:" + pushID + " Message:" + pushMessage + " Time:" + pushTime + " Type:" + pushType);
				
				// Receivers must listen for this action string, and setPackage below limits
				// delivery to components of this app.
				Intent pushIntent = new Intent("PushNotificationItem");
				pushIntent.putExtra("pushNotificationMessage", pushMessage);
				pushIntent.putExtra("pushNotificationId", pushID);
				pushIntent.putExtra("pushNotificationTime", pushTime);
				pushIntent.putExtra("pushNotificationType", pushType);
				pushIntent.setPackage(getPackageName());
				sendBroadcast(pushIntent);
				
				// The stored timestamp is the local receipt time, while pushTime from the sender
				// is only used as the quick-fill version.
				Date curDate = new Date();
				
				Log.d(LOG_TAG,"Push Message In GCMIntentService: ID:" + pushID + " Message:" + pushMessage + " Time:" + pushTime + " Type:" + pushType);
				
				InfoDB idb = new InfoDB(this.getApplicationContext());
				idb.open();
				// Integer.parseInt needs the id extra to be decimal integer text, for example "42"
				// becomes 42.
				if (pushType.equals("1")) {
					idb.updateOrAddPushMessage(Integer.parseInt(pushID), pushMessage, curDate.getTime());
				} else {
					// The sender's time string is written as the "quickfill" version before the
					// quick-fill row itself is saved.
					JSONObject quickFillVersions = new JSONObject();
					try {
						quickFillVersions.put("quickfill",pushTime);
					} catch (Exception ex) {
						Log.d(LOG_TAG, "error: " + ex.getMessage());
					}
					UpdateDB udb = new UpdateDB(this.getApplicationContext());
					udb.open();
					udb.updateVersions(quickFillVersions);
					udb.close();
					
					idb.updateOrAddQuickFill(Integer.parseInt(pushID), pushMessage, curDate.getTime());
				}
				// InfoDB is closed after either branch, and UpdateDB is closed inside its own
				// branch.
				idb.close();

				// Post notification of received message.
				Log.i(LOG_TAG, "Received Bundle: " + extras.toString());
				sendNotification(pushMessage);
			}
		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		Intent intentMsg = new Intent();
		// The explicit class name means tapping the notification opens MobileDentist.
		intentMsg.setClassName(this.getApplicationContext().getPackageName(), MobileDentist.class.getName());
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentMsg, 0);

		// BigTextStyle lets a long message expand in full, and the content text is what shows
		// while collapsed.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_gcm)
				.setContentTitle("Dental Anywhere")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
