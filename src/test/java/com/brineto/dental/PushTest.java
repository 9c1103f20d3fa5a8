/*
 * Drives the app's push path under Robolectric: a push broadcast shaped like a delivered one
 * reaches the app's receiver, and the service intent it starts is run through
 * GcmIntentService.onHandleIntent. The results are read back from the push messages in InfoDB, the
 * quickfill version in ClientDB, the PushNotificationItem broadcasts and the single posted
 * notification. handle runs exactly the intent that deliver returns, so deliver always comes
 * first.
 */
package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.items.MessageItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A push as the push service delivers it: no message_type extra means a data message. */
	private static Intent push(String type, String id, String message, String time) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("id", id)
				.putExtra("message", message).putExtra("time", time);
	}

	/** Sends the push broadcast as the push service would; returns the service intent it started. */
	private Intent deliver(Intent push, BroadcastReceiver resultReceiver) {
		push.addCategory(app.getPackageName());
		// The initial result is RESULT_CANCELED, so a RESULT_OK seen by resultReceiver can only
		// come from the app's receiver; resultReceiver may be null when a test does not check the
		// result.
		app.sendOrderedBroadcast(push, null, resultReceiver, null, Activity.RESULT_CANCELED, null, null);
		// Broadcasts are delivered on the main looper, and idling it runs the receivers before the
		// started service is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Runs GcmIntentService on a thread of its own, as its worker would, and interrupts that thread
	 * until it ends, which cuts its five 5 s waits short.
	 */
	private static void handle(Intent intent) throws Exception {
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		// A one-slot array, because a lambda can only capture effectively final locals.
		Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(() -> {
			try {
				service.onHandleIntent(intent);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		worker.start();
		// Each interrupt ends at most one wait, so the thread is interrupted again after every
		// join of up to 5 ms until it is dead.
		while (worker.isAlive()) {
			worker.interrupt();
			worker.join(5);
		}
		// Runs what the service posted to the main thread, such as broadcasts to an open
		// MobileDentist, before the test reads any results.
		shadowOf(Looper.getMainLooper()).idle();
		// A crash in the service fails the test instead of dying silently with the worker thread.
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	private List<Intent> pushItems() {
		List<Intent> items = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Kept in send order, so index 0 is the first push handled in a test.
			if ("PushNotificationItem".equals(i.getAction())) {
				items.add(i);
			}
		}
		return items;
	}

	private MessageItem stored(int id, int type) {
		InfoDB idb = new InfoDB(app);
		idb.open();
		ArrayList<MessageItem> messages = idb.getPushMessages();
		idb.close();
		// Matches on both id and stored type, and the stored type need not equal the push's type
		// extra: a type "2" push is stored with type 0.
		for (MessageItem m : messages) {
			if (m.messageID == id && m.pushType == type) {
				return m;
			}
		}
		return null;
	}

	/** The text of the one notification shown, which must open MobileDentist. */
	private String posted() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// There is still only one after a second push in the same test, so a new push replaces the
		// earlier notification rather than adding one.
		assertEquals(1, all.size());
		assertEquals(MobileDentist.class.getName(),
				shadowOf(all.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void thePushBroadcastStartsGcmIntentServiceWithItsExtras() {
		int[] result = new int[1];
		Intent started = deliver(push("1", "42", "Half-price whitening", "2024-06-01 10:00"), new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultCode();
			}
		});

		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals("Half-price whitening", started.getStringExtra("message"));
		assertEquals("42", started.getStringExtra("id"));
		assertEquals(Activity.RESULT_OK, result[0]);
	}

	@Test
	public void aPushSpecialAndAQuickFillAreStoredBroadcastAndPosted() throws Exception {
		handle(deliver(push("1", "42", "Half-price whitening", "2024-06-01 10:00"), null));
		assertEquals("Half-price whitening", stored(42, 1).message);
		// postTime comes from the clock at handling time, not from the push's time extra.
		assertTrue(System.currentTimeMillis() - stored(42, 1).postTime < 60000);
		Intent item = pushItems().get(0);
		assertEquals("Half-price whitening", item.getStringExtra("pushNotificationMessage"));
		assertEquals("42", item.getStringExtra("pushNotificationId"));
		assertEquals("1", item.getStringExtra("pushNotificationType"));
		assertEquals(app.getPackageName(), item.getPackage());
		assertEquals("Half-price whitening", posted());

		handle(deliver(push("2", "43", "Opening at 3 pm today", "2024-06-02 08:00"), null));
		// A type "2" (quickfill) push is stored as push type 0, and nothing is stored under type
		// 1.
		assertEquals("Opening at 3 pm today", stored(43, 0).message);
		assertNull(stored(43, 1));
		ClientDB cdb = new ClientDB(app);
		cdb.open();
		// The quickfill version takes the push's time extra verbatim.
		assertEquals("2024-06-02 08:00", cdb.getVersion("quickfill").getValue());
		cdb.close();
		assertEquals("2024-06-02 08:00", pushItems().get(1).getStringExtra("pushNotificationTime"));
		assertEquals("Opening at 3 pm today", posted());
	}

	@Test
	public void sendErrorsAndDeletedMessagesOnlyPostANotification() throws Exception {
		// A message_type extra other than a data message sends the push down the error branches.
		handle(deliver(push("1", "42", "lost", "t").putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR), null));
		assertTrue(posted().startsWith("Send error: "));
		handle(deliver(push("2", "43", "lost", "t").putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED), null));
		assertTrue(posted().startsWith("Deleted messages on server: "));

		assertTrue(pushItems().isEmpty());
		assertNull(stored(42, 1));
		assertNull(stored(43, 0));
	}

	@Test
	public void theMainScreenShowsADeliveredPush() throws Exception {
		Host host = new Host();
		// Opened before the push arrives, so the later check shows the running screen updating.
		MobileDentist main = host.open(MobileDentist.class, new Intent());
		assertFalse(Host.texts(main.findViewById(R.id.push_notification_section)).contains("Half-price whitening"));

		handle(deliver(push("1", "42", "Half-price whitening", "2024-06-01 10:00"), null));

		assertTrue(Host.texts(main.findViewById(R.id.push_notification_section)).contains("Half-price whitening"));
	}
}
