/*
 * Checks that a message was typed, finds the recipient by matching contentID against ContactDB's
 * contacts, and reads the sender from AccountDB, all on the main thread. It then builds the packet
 * from those values and the message text and sends it through JSONClient on a new thread. Every
 * outcome, including the early failure when no contact matches, goes through showResult.
 */
package com.brineto.dental;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.ContactDB;
import com.brineto.dental.data.JSONClient;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.ContactItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * E-mails a message to the contact with id contentID through the server's Emails/SendEmail
 * packet. The packet is sent on a worker thread; the outcome is shown on the main thread.
 */
public class SendEmail extends MainActivity {
	public static final String LOG_TAG = SendEmail.class.getSimpleName();

	/**
	 * This can be called from any thread: the alert is posted with runOnUiThread because the send
	 * thread must not touch views.
	 */
	private void showResult(final boolean sent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(sent ? "Your message has been sent." : "Your message could not be sent.");
			}
		});
	}

	public final View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String message = ((EditText)findViewById(R.id.inpMessage)).getText().toString();
			// Because of trim(), a message of only spaces or newlines counts as empty, and nothing
			// is looked up or sent.
			if (message.trim().equals("")) {
				showAlert("Please enter a message.");
				return;
			}

			int contentID = getIntent().getIntExtra("contentID", 0);
			ContactDB ctdb = new ContactDB(getApplicationContext());
			ctdb.open();
			ArrayList<ContactItem> contacts = ctdb.getContacts();
			ctdb.close();

			ContactItem found = null;
			// There is no break, so if several contacts share the ID, the last one matching wins.
			for (ContactItem c : contacts) {
				if (c.getContactID() == contentID) found = c;
			}
			if (found == null) {
				Log.d(LOG_TAG, "no contact with id " + contentID);
				showResult(false);
				return;
			}
			// The contact is copied into a final local so the anonymous Runnable can capture it.
			final ContactItem contact = found;

			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			// The account is read before the thread starts; inside the Runnable aInfo is only
			// read.
			final AccountItem aInfo = adb.getAccount();
			adb.close();

			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean sent = false;
					try {
						JSONObject packet = JSONClient.getPacket("Emails", "SendEmail");
						JSONObject p = new JSONObject();
						p.put("ToEmail", contact.getEmail());
						p.put("ToName", contact.getName());
						p.put("ToPhone", "");
						p.put("FromEmail", aInfo.getEmail());
						p.put("FromName", aInfo.getName());
						p.put("FromPhone", aInfo.getPhone());
						p.put("Key", aInfo.getKey());
						p.put("Subject", "Message from the app");
						p.put("Data", message);
						p.put("EmailType", 2);
						packet.put("Param", p);

						JSONObject results = new JSONClient(getApplicationContext()).Com(packet);
						Log.d(LOG_TAG, "results: " + results);
						// Any non-null response counts as sent; its content is only logged. A
						// caught exception leaves sent false.
						sent = results != null;
					} catch (Exception ex) {
						Log.d(LOG_TAG, "EXCEPTION WHILE SENDING: " + ex.getMessage());
					}
					// This also runs after a caught exception, so each send attempt ends in one
					// alert.
					showResult(sent);
				}
			}).start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.send_email_screen);
		super.onCreate(savedInstanceState);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		Button btn = (Button)findViewById(R.id.btnSend);
		btn.setOnClickListener(sendListener);
	}
}
