/*
 * An Android screen for editing one account's name, last name, email, phone, key, age type, push
 * opt-ins and recall reminder interval. onCreate loads the account through refreshAccount, fills
 * the form, and wires spinners and checkboxes that keep the chosen values in fields until a save.
 * The save handler validates the text fields, writes an AccountItem through AccountDB and then
 * either finishes or continues to a follow-up screen. It continues only for the main account when
 * the intent extra shouldUpdateData is true: it resets the location ID, clears stored versions,
 * writes the reminders.txt file and schedules or cancels an alarm. onActivityResult passes chosen
 * result codes back to the caller, and static helpers manage the reminder alarm and the version
 * reset.
 */
package com.brineto.dental;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.UpdateDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.ClientItem;
import com.brineto.dental.items.VersionItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Builds on MainActivity for the shared myAccount and accounts fields and the showAlert and
 * getContent helpers, which every handler here relies on.
 */
public class AccountEdit extends MainActivity
{

	public static final String LOG_TAG = AccountEdit.class.getSimpleName();

	private BroadcastReceiver br;
	private PendingIntent pi;
	private AlarmManager am;

	/**
	 * Kept as fields so the recall listener can move the spinner to the interval read back from
	 * the reminder file.
	 */
	private Spinner selectRecallInterval;
	private ArrayAdapter<CharSequence> recallReminderAdapter;

	/**
	 * Taken from the key field on save, from the location spinner, or from the account key in
	 * onCreate, and carried through saved instance state.
	 */
	private String selectedKey = "";
	private String originalKey = "";
	/**
	 * Age type written on save: 2 when the spinner's first entry, "Child", is chosen, 1 for
	 * "Teenager"; onCreate seeds it from the account.
	 */
	private int selectedAge = 1;
	/**
	 * Push opt-in flags, 1 or 0, that mirror the two checkboxes and go into the AccountItem built
	 * on save.
	 */
	private int quickFill = 1;
	private int specials = 1;
	/**
	 * Recall interval in months, as text, with "0" meaning no reminder; the default "4" matches
	 * the "4 Months" spinner entry and becomes the first field of the reminders.txt line.
	 */
	private String recallReminder = "4";
	/**
	 * Stays true until the recall spinner's first selection callback, which fires once the adapter
	 * is set; that call restores the saved interval from the file instead of reading a user
	 * choice.
	 */
	private boolean defRecallReminderSelected = true;


	//------------------------------------------------------------------------------------------------------------------
	// OnClick Listener's
	//------------------------------------------------------------------------------------------------------------------
	public final View.OnClickListener saveListener = new View.OnClickListener()
	{
		// Reads every form field on each click, so the values saved are whatever is on screen,
		// combined with the age, opt-in and reminder values already kept in fields.
		@Override
		public void onClick(View v)
		{
			// retrieve selected key
			EditText nameField = (EditText)findViewById(R.id.inpName);
			String name = nameField.getText().toString();

			EditText lastNameField = (EditText)findViewById(R.id.inpLastName);
			String lastName = lastNameField.getText().toString();

			EditText emailField = (EditText)findViewById(R.id.inpEmail);
			String email = emailField.getText().toString();

			EditText phoneField = (EditText)findViewById(R.id.inpPhone);
			String phone = phoneField.getText().toString();

			EditText keyField = (EditText)findViewById(R.id.inpKey);
			selectedKey = keyField.getText().toString();
			
			CheckBox quickFillBox = (CheckBox) findViewById(R.id.chkQuickFill);
			CheckBox specialsBox = (CheckBox) findViewById(R.id.chkSpecials);
			
			// Validation runs in order and stops at the first failure; an empty or "#" key also
			// puts the first entry of the location_key array into the key field, so the next tap
			// can pass this check.
			if (selectedKey.equals("") || selectedKey.equals("#"))
			{
				showAlert("Please provide a valid dentist key. If you do not have a valid dentist key, you can use 'demo'.");
				String keys[] = getResources().getStringArray(R.array.location_key);
				selectedKey = keys[0];
				keyField.setText(selectedKey);
			}
			else if (name.equals(""))
			{
				showAlert("Please enter a name for this account.");
			}
			else if (email.equals(""))
			{
				showAlert("Please enter an email address for this account.");
			}
			else if (phone.equals(""))
			{
				showAlert("Please enter a phone number for this account.");
			}
			else
			{
				// Both flags are reset to 0 before the account is written, so a following
				// processing screen starts from a cleared state.
				InfoDB idb = new InfoDB(getApplicationContext());
				idb.open();
				idb.setSetting("processing", 0);
				idb.setSetting("finished", 0);
				idb.close();
				
				// Keeps the ID, agreement, location selection, location ID, device token and
				// external ID from the loaded account and replaces only the edited values; the
				// typed name fills both the name and first-name slots.
				myAccount = new AccountItem(myAccount.getID(), name, email, phone, selectedKey, myAccount.getAgreement(), myAccount.getLocationSelected(), selectedAge, myAccount.getLocationID(), name, lastName,  myAccount.getDeviceToken(), myAccount.getExternalID(), quickFill, specials);
				AccountDB adb = new AccountDB(getApplicationContext());
				adb.open();

				// The account is reloaded by the ID that updateAccount returns, so an account that
				// started with ID 0 (a new family member) picks up the ID it was stored under.
				int newID = adb.updateAccount(myAccount);
				myAccount = adb.getAccount(newID);

				// get main account
				AccountItem mainAccount = adb.getAccount();
				// Only the main account, opened with shouldUpdateData true, moves on to the
				// agreement or processing screen; every other save closes the database and
				// finishes.
				boolean shouldUpdate = getIntent().getBooleanExtra("shouldUpdateData", false);
				if(mainAccount.getID() == myAccount.getID() && shouldUpdate)
				{
					// Sets the stored location ID to 0 before the versions are cleared and the
					// next screen is started.
					adb.updateLocationID(0);
					adb.close();

					ClientDB cdb = new ClientDB(getApplicationContext());
					cdb.open();
					ClientItem clientInfo = cdb.getClient();
					cdb.close();

					// Blanks the stored version entries other than quickfill and push_special.
					clearVersions(getApplicationContext());

					CheckBox chk = (CheckBox) findViewById(R.id.chkRegister);
					Intent i = new Intent();
					// The register checkbox decides sendSignupEmail for the next screen; onCreate
					// leaves it checked only while the agreement has not been accepted.
					i.putExtra("sendSignupEmail", chk.isChecked());
					i.putExtra("accountID", myAccount.getID());

					Log.d(LOG_TAG, "Client ID: " + clientInfo.getClientID());
					
					// The reminder file is written and the alarm handled only when the account has
					// accepted the agreement; otherwise the user is sent to the agreement screen
					// first.
					if (myAccount.getAgreement())
					{
						// directory holding the reminder file
						File reminderDir = getDir("reminder", Context.MODE_PRIVATE);

						// reminders.txt lives in the app's private "reminder" directory and holds
						// one line, "interval,savedMillis".
						File f = new File(reminderDir.getAbsolutePath() + "/reminders.txt"); // text file to save recall reminder

						// A missing file is created here; an existing one is deleted and rewritten
						// in the else branch, so both paths leave one fresh line stamped with the
						// current time.
						if(!f.exists())
						{
							try
							{
								Calendar c = Calendar.getInstance();
								c.setTimeInMillis(System.currentTimeMillis());

								f.createNewFile();
								FileWriter fw = new FileWriter(f);
								BufferedWriter bw = new BufferedWriter(fw);
								// With recallReminder "3" and the current time T in milliseconds,
								// the file holds "3,T".
								bw.write(recallReminder + "," + c.getTimeInMillis());
								bw.close();

								// Reads the line just written and acts on it: interval "0" cancels
								// any pending reminder alarm, any other value schedules one that
								// many months after the saved time.
								final BufferedReader br = new BufferedReader(new FileReader(f));
								String sCurrentLine;
								while ((sCurrentLine = br.readLine()) != null)
								{
									String[] sCurrentLineSplit = sCurrentLine.split(",");

									if (sCurrentLineSplit[0].equals("0"))
									{
										Log.d(LOG_TAG, "onCancel Recall Reminder: " + sCurrentLine);
										cancelReminderTimer(getApplicationContext());
									}
									else
									{
										Log.d(LOG_TAG, "onSave Recall Reminder: " + sCurrentLine);
										// For the line "6,T" this schedules the reminder alarm for
										// T plus six calendar months.
										setReminderTimer(getApplicationContext(), sCurrentLineSplit[0], sCurrentLineSplit[1]);
									}
								}
								br.close();
							}
							catch (IOException e)
							{
								// A failed write or read only prints the stack trace; the account
								// is already saved and the next screen still starts.
								e.printStackTrace();
							}
						}
						else
						{
							// Deleting first means the rewrite below never appends to an older
							// line.
							f.delete();// delete and store again
							try
							{
								Calendar c = Calendar.getInstance();
								c.setTimeInMillis(System.currentTimeMillis());

								f.createNewFile();
								FileWriter fw = new FileWriter(f);
								BufferedWriter bw = new BufferedWriter(fw);
								bw.write(recallReminder + "," + c.getTimeInMillis());
								bw.close();

								final BufferedReader br = new BufferedReader(new FileReader(f));
								String sCurrentLine;
								while ((sCurrentLine = br.readLine()) != null)
								{
									String[] sCurrentLineSplit = sCurrentLine.split(",");

									if (sCurrentLineSplit[0].equals("0"))
									{
										Log.d(LOG_TAG, "onCancel Recall Reminder: " + sCurrentLine);
										cancelReminderTimer(getApplicationContext());
									}
									else
									{
										Log.d(LOG_TAG, "onSave Recall Reminder: " + sCurrentLine);
										setReminderTimer(getApplicationContext(), sCurrentLineSplit[0], sCurrentLineSplit[1]);
									}
								}
								br.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						i.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
					}
					else
					{
						i.setClassName(getApplicationContext().getPackageName(), AccountAgreement.class.getName());
					}

					// Request code 101 is what onActivityResult checks before passing result code
					// 102 on to the caller.
					startActivityForResult(i, 101);
				}
				else
				{
					// Closes the database on this path as well, since the main-account branch
					// closes it separately before moving on.
					adb.close();
					finish();
				}
			}
		}
	};
	
	/**
	 * Follows the save handler but also requires a last name, and on the main-account path skips
	 * the reminder file and alarm, going straight to the agreement or processing screen.
	 */
	public final View.OnClickListener selectLocationAccountListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// retrieve selected key
			EditText nameField = (EditText)findViewById(R.id.inpName);
			String name = nameField.getText().toString();

			EditText lastNameField = (EditText)findViewById(R.id.inpLastName);
			String lastName = lastNameField.getText().toString();

			EditText emailField = (EditText)findViewById(R.id.inpEmail);
			String email = emailField.getText().toString();

			EditText phoneField = (EditText)findViewById(R.id.inpPhone);
			String phone = phoneField.getText().toString();

			EditText keyField = (EditText)findViewById(R.id.inpKey);
			selectedKey = keyField.getText().toString();
			
			if (selectedKey.equals("") || selectedKey.equals("#"))
			{
				showAlert("Please provide a valid dentist key. If you do not have a valid dentist key, you can use 'demo'.");
				String keys[] = getResources().getStringArray(R.array.location_key);
				selectedKey = keys[0];
				keyField.setText(selectedKey);
			}
			else if (name.equals(""))
			{
				showAlert("Please enter a name for this account.");
			}
			else if (lastName.equals(""))
			{
				showAlert("Please enter a last name for this account.");
			}
			else if (email.equals(""))
			{
				showAlert("Please enter an email address for this account.");
			}
			else if (phone.equals(""))
			{
				showAlert("Please enter a phone number for this account.");
			}
			else
			{
				InfoDB idb = new InfoDB(getApplicationContext());
				idb.open();
				idb.setSetting("processing", 0);
				idb.setSetting("finished", 0);
				idb.close();
				
				// Builds the same AccountItem as the save handler, so both keep the non-form
				// values from the loaded account.
				myAccount = new AccountItem(myAccount.getID(), name, email, phone, selectedKey, myAccount.getAgreement(), myAccount.getLocationSelected(), selectedAge, myAccount.getLocationID(), name, lastName, myAccount.getDeviceToken(), myAccount.getExternalID(), quickFill, specials);
				AccountDB adb = new AccountDB(getApplicationContext());
				adb.open();

				int newID = adb.updateAccount(myAccount);
				myAccount = adb.getAccount(newID);

				// get main account
				AccountItem mainAccount = adb.getAccount();
				boolean shouldUpdate = getIntent().getBooleanExtra("shouldUpdateData", false);
				if(mainAccount.getID() == myAccount.getID() && shouldUpdate)
				{
					adb.updateLocationID(0);
					adb.close();

					clearVersions(getApplicationContext());

					CheckBox chk = (CheckBox) findViewById(R.id.chkRegister);
					Intent i = new Intent();
					i.putExtra("sendSignupEmail", chk.isChecked());
					i.putExtra("accountID", myAccount.getID());

					if (myAccount.getAgreement())
					{
						i.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
					}
					else
					{
						i.setClassName(getApplicationContext().getPackageName(), AccountAgreement.class.getName());
					}

					startActivityForResult(i, 101);
				}
				else
				{
					adb.close();
					finish();
				}
			}
		}
	};

	/**
	 * Deletes the loaded account by its ID and closes the screen; onCreate hides this button for
	 * the main account and for new, unsaved accounts.
	 */
	public final View.OnClickListener deleteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			adb.deleteMember(myAccount.getID());
			adb.close();

			finish();
		}
	};

	/**
	 * The stored flag changes only here and in onCreate, so a save uses the box state from the
	 * last click or from load.
	 */
	public final View.OnClickListener chkQuickFillListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Perform action on clicks
			if (((CheckBox) v).isChecked())
			{
				quickFill = 1;
				Log.d(LOG_TAG, "Check QuickFill: " + quickFill);
			}
			else
			{
				quickFill = 0;
				Log.d(LOG_TAG, "Check QuickFill: " + quickFill);
			}
		}
	};

	/**
	 * Same pattern as the quick-fill box: checked gives 1, unchecked 0, read when the account is
	 * saved.
	 */
	public final View.OnClickListener chkSpecialsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Perform action on clicks
			if (((CheckBox) v).isChecked())
			{
				specials = 1;
				Log.d(LOG_TAG, "Check Specials: " + specials);
			}
			else
			{
				specials = 0;
				Log.d(LOG_TAG, "Check Specials: " + specials);
			}
		}
	};
	
	//------------------------------------------------------------------------------------------------------------------
	// OnItemSelected Listener's
	//------------------------------------------------------------------------------------------------------------------
	public final AdapterView.OnItemSelectedListener selectLocationListener = new AdapterView.OnItemSelectedListener()
	{
		// The item ID indexes the location_key array, so the spinner entries built from the
		// location array must be in the same order as the keys.
		@Override
			  public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			  {
				// look up the key of the selected location
				String locationKeys[] = getResources().getStringArray(R.array.location_key);
				selectedKey = locationKeys[(int)id];
				
				Log.d(LOG_TAG, "position: " + position + " selected key: " + selectedKey);
			   }
			  @Override
			  public void onNothingSelected(AdapterView<?> arg0) {
	
			  }
	};
	
	/**
	 * Only this listener and onCreate set selectedAge, which the save handlers read.
	 */
	public final AdapterView.OnItemSelectedListener selectAgeListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
			  public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			  {
				// first entry is "Child"
				if (id == 0)
				{
					selectedAge = 2;
				}
				else
				{
					selectedAge = 1;
				}
			   }
			  @Override
			  public void onNothingSelected(AdapterView<?> arg0) {
	
			  }
	};

	public final AdapterView.OnItemSelectedListener selectRecallReminderListener = new AdapterView.OnItemSelectedListener()
	{
		// Entries such as "3 Months" split on the space give "3" as the interval; "None" is stored
		// as "0".
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			String recallReminderSelected = parent.getItemAtPosition(position).toString();
			String[] recallReminderSplit = recallReminderSelected.split(" ");

			// directory holding the reminder file
			File reminderDir = getDir("reminder", Context.MODE_PRIVATE);

			File f = new File(reminderDir.getAbsolutePath() + "/reminders.txt"); // text file to save recall reminder

			// on the first selection, restore the saved interval from the file
			if (defRecallReminderSelected)
			{
				defRecallReminderSelected = false;
				try
				{
					final BufferedReader br = new BufferedReader(new FileReader(f));
					String sCurrentLine;
					while ((sCurrentLine = br.readLine()) != null)
					{
						String[] sCurrentLineSplit = sCurrentLine.split(",");
						Log.d(LOG_TAG, "onResume Recall Reminder: " + sCurrentLine);

						recallReminder = sCurrentLineSplit[0];
						if (recallReminder.equals("0"))
						{
							selectRecallInterval.setSelection(3);
						}
						else
						{
							int spinnerPosition = recallReminderAdapter.getPosition(recallReminder + " Months");
							selectRecallInterval.setSelection(spinnerPosition);
						}
					}
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// With no reminder file yet, the spinner shows the interval that a save stores.
					selectRecallInterval.setSelection(recallReminderAdapter.getPosition(recallReminder + " Months"));
				}
			}
			else
			{
				// Later callbacks, from the user or from the restoring setSelection, keep the
				// chosen interval in memory only; it reaches the file when the save handler runs.
				if (recallReminderSelected.equals("None"))
				{
					recallReminder = "0";
				}
				else
				{
					recallReminder = recallReminderSplit[0];
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	//------------------------------------------------------------------------------------------------------------------
	// SAVE INSTANCE STATE
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the account ID and the current text of every field, so the screen can rebuild the
		// form after being recreated.
		super.onSaveInstanceState(outState);

		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
		outState.putString("selectedKey", selectedKey);
		outState.putString("originalKey", originalKey);

		TextView keyField = (TextView)findViewById(R.id.inpKey);
		outState.putString("textKey", keyField.getText().toString());

		TextView nameField = (TextView)findViewById(R.id.inpName);
		outState.putString("textName", nameField.getText().toString());

		TextView lastNameField = (TextView)findViewById(R.id.inpLastName);
		outState.putString("textLastName", lastNameField.getText().toString());

		TextView emailField = (TextView)findViewById(R.id.inpEmail);
		outState.putString("textEmail", emailField.getText().toString());

		TextView phoneField = (TextView)findViewById(R.id.inpPhone);
		outState.putString("textPhone", phoneField.getText().toString());
	}

	//------------------------------------------------------------------------------------------------------------------
	// RESTORE INSTANCE STATE
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		// The account is reloaded by the saved ID first, and the saved field text is then written
		// over what onCreate filled in, so edits typed before recreation are kept.
		super.onRestoreInstanceState(inState);

		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);

		selectedKey = inState.getString("selectedKey");
		originalKey = inState.getString("originalKey");

		TextView keyField = (TextView)findViewById(R.id.inpKey);
		keyField.setText(inState.getString("textKey"));

		TextView nameField = (TextView)findViewById(R.id.inpName);
		nameField.setText(inState.getString("textName"));

		TextView lastNameField = (TextView)findViewById(R.id.inpLastName);
		lastNameField.setText(inState.getString("textLastName"));

		TextView emailField = (TextView)findViewById(R.id.inpEmail);
		emailField.setText(inState.getString("textEmail"));

		TextView phoneField = (TextView)findViewById(R.id.inpPhone);
		phoneField.setText(inState.getString("textPhone"));
	}

	//------------------------------------------------------------------------------------------------------------------
	// ON ACTIVITY RESULT
	//------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_OK is checked first, whatever the request code, and shows the not-found alert
		// while keeping this screen open.
		if (resultCode == RESULT_OK)
		{
			showAlert("Your dentist could not be found. Please make sure your information is correct.");
		}
		else if (resultCode == 55)
		{
			setResult(55);
			finish();
		}
		else if ((requestCode == 101) && (resultCode == 102))
		{
			setResult(102);
			finish();
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// REFRESH ACCOUNT
	//------------------------------------------------------------------------------------------------------------------
	@Override
	protected void refreshAccount(int accountID)
	{
		// Sets myAccount and the accounts count, which onCreate and the save handlers read
		// afterwards.
		AccountDB adb = new AccountDB(this);
		adb.open();

		AccountItem item = adb.getAccount();

		// An ID of 0 or less builds a new unsaved account with ID 0 and empty name, email and
		// phone, copying the key, agreement, location, age type, names, device token, external ID
		// and push flags from the account returned by getAccount().
		if (accountID > 0)
		{
			myAccount = adb.getAccount(accountID);
		}
		else
		{
			myAccount = new AccountItem(0, "", "", "", item.getKey(), item.getAgreement(), item.getLocationSelected(), item.getAgeType(), item.getLocationID(), item.getFirstName(), item.getLastName(), item.getDeviceToken(), item.getExternalID(), item.getPushQuickfill(), item.getPushSpecials());
		}

		accounts = adb.count();

		adb.close();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	//------------------------------------------------------------------------------------------------------------------
	// ON CREATE
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.account_edit_screen);

		super.onCreate(savedInstanceState);

		// With no accountID extra the default 0 makes refreshAccount build a blank new family
		// member account.
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		// get main account
		AccountDB adb = new AccountDB(this);
		adb.open();

		AccountItem mainAccount = adb.getAccount();
		adb.close();

		// get client info
		ClientDB cdb = new ClientDB(this);
		cdb.open();

		ClientItem clientInfo = cdb.getClient();
		cdb.close();

		// determine if the account being edited belongs to the main account
		boolean isMainAccount = (myAccount.getID() == mainAccount.getID());

		// determine if we should update the data
		boolean shouldUpdate = getIntent().getBooleanExtra("shouldUpdateData", false);

		//**********************************************************
		//* Find all holders
		//**********************************************************
		LinearLayout locHolder = (LinearLayout)findViewById(R.id.selectLocationHolder);
		LinearLayout regHolder = (LinearLayout)findViewById(R.id.registerHolder);
		LinearLayout keyHolder = (LinearLayout)findViewById(R.id.keyHolder);
		LinearLayout ageHolder = (LinearLayout)findViewById(R.id.selectAgeHolder);

		//**********************************************************
		//* Find controls and apply styles
		//**********************************************************
		Button btnDelete = (Button)findViewById(R.id.btnAccountDelete);
		btnDelete.setOnClickListener(deleteListener);

		Button btnSave = (Button)findViewById(R.id.btnAccountSave);
		btnSave.setOnClickListener(saveListener);

		EditText txtName = (EditText)findViewById(R.id.inpName);
		EditText txtLastName = (EditText)findViewById(R.id.inpLastName);
		EditText txtEmail = (EditText)findViewById(R.id.inpEmail);
		EditText txtPhone = (EditText)findViewById(R.id.inpPhone);
		CheckBox chkQuickFill = (CheckBox)findViewById(R.id.chkQuickFill);
		CheckBox chkSpecials = (CheckBox)findViewById(R.id.chkSpecials);
		TextView lblWelcome = (TextView)findViewById(R.id.lblWelcome);
		TextView lblTitle = (TextView)findViewById(R.id.lblTitle);

		// Entry order matters: selectAgeListener maps item 0, "Child", to age type 2 and item 1 to
		// age type 1.
		Spinner selectAge = (Spinner)findViewById(R.id.selectAge);
		ArrayAdapter<CharSequence> ageAdapter = new ArrayAdapter<CharSequence>(AccountEdit.this, android.R.layout.simple_spinner_item);
		ageAdapter.add("Child");
		ageAdapter.add("Teenager");
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectAge.setAdapter(ageAdapter);
		selectAge.setOnItemSelectedListener(selectAgeListener);

		// Entry order matters too: the recall listener selects index 3 for the stored value "0",
		// so "None" must stay last.
		selectRecallInterval = (Spinner) findViewById(R.id.selectRecallReminderInterval);
		recallReminderAdapter = new ArrayAdapter <CharSequence> (AccountEdit.this, android.R.layout.simple_spinner_item);
		recallReminderAdapter.add("3 Months");
		recallReminderAdapter.add("4 Months");
		recallReminderAdapter.add("6 Months");
		recallReminderAdapter.add("None");
		recallReminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectRecallInterval.setAdapter(recallReminderAdapter);
		selectRecallInterval.setOnItemSelectedListener(selectRecallReminderListener);

		chkQuickFill.setOnClickListener(chkQuickFillListener);
		chkSpecials.setOnClickListener(chkSpecialsListener);


		selectedAge = myAccount.getAgeType();
		Log.d(LOG_TAG, "age type: " + myAccount.getAgeType());
		// Age type 1 selects "Teenager"; any other value, including 2, selects "Child".
		if(myAccount.getAgeType() == 1)
		{
			selectAge.setSelection(1);
		}
		else
		{
			selectAge.setSelection(0);
		}
		// put data in client fields
		String key = myAccount.getKey();

		Log.d(LOG_TAG, "AccountEdit First Name: " + myAccount.getFirstName());
		Log.d(LOG_TAG, "AccountEdit Name: " + myAccount.getName());
		txtName.setText(myAccount.getName());
		Log.d(LOG_TAG, "AccountEdit Last Name: " + myAccount.getLastName());
		txtLastName.setText(myAccount.getLastName());
		txtEmail.setText(myAccount.getEmail());
		txtPhone.setText(myAccount.getPhone());
		
		// The checkboxes and the quickFill and specials fields are set together so a save without
		// a click keeps the stored opt-ins.
		if(myAccount.getPushQuickfill() == 1)
		{
			chkQuickFill.setChecked(true);
			quickFill = 1;
		}
		else
		{
			chkQuickFill.setChecked(false);
			quickFill =  0;
		}
		
		if(myAccount.getPushSpecials() == 1)
		{
			chkSpecials.setChecked(true);
			specials = 1;
		}
		else
		{
			chkSpecials.setChecked(false);
			specials =  0;
		}

		// determine if this is the main account or a family member account
		if (isMainAccount && shouldUpdate)
		{
			ageHolder.setVisibility(View.GONE);

			// set welcome title
			String txtWelcome = getContent(getResources().getString(R.string.KEY_WELCOME_TITLE), getResources().getString(R.string.WELCOME_TITLE));
			String txtStart = getContent(getResources().getString(R.string.KEY_GET_STARTED_TITLE), getResources().getString(R.string.GET_STARTED_TITLE));

			lblWelcome.setText(txtWelcome.replace("{dentist_name}", clientInfo.getDisplayName()));
			lblTitle.setText(txtStart);
			btnDelete.setVisibility(View.GONE);

			String keys[] = getResources().getStringArray(R.array.location_key);
			// With several keys the location spinner is built from the location names,
			// preselecting the entry whose key equals selectedKey, or entry 0 if none does;
			// location_key needs at least as many entries as location.
			if(keys.length > 1)
			{
				
				String keyNames[] = getResources().getStringArray(R.array.location);
	
				ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(AccountEdit.this, android.R.layout.simple_spinner_item);
	
				// find selected key item position
				int selectPosition = 0;
				
				for (int i = 0; i < keyNames.length; i++)
				{
					spinnerAdapter.add(keyNames[i]);
	
					if(selectedKey.equals(keys[i]))
					{
						selectPosition = i;	
					}
				}
	
				//Getting reference to the Spinner location
				Spinner selectLocation = (Spinner)findViewById(R.id.selectLocation);
	
				// Specify the layout to use when the list appears
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
				// Apply the adapter to the spinner
				selectLocation.setAdapter(spinnerAdapter);
				
				selectLocation.setOnItemSelectedListener(selectLocationListener);
				selectLocation.setSelection(selectPosition);
				
				TextView locationTitle = (TextView)findViewById(R.id.locationSelectTitle);
				
				String txtLocation = getContent(getResources().getString(R.string.KEY_SELECT_LOCATION_TITLE), getResources().getString(R.string.SELECT_LOCATION_TITLE));
				locationTitle.setText(txtLocation);
			}
			else
			{
				// With one key, the account's own key is kept unless it is "#" or empty, in which
				// case the single configured key is used.
				selectedKey = keys[0];
				
				locHolder.setVisibility(View.GONE);
				
				if(key.equals("#") || key.equals("")){
					key = keys[0];
				}
				selectedKey = key;
			}

			// hide some input fields
			locHolder.setVisibility(View.GONE);
			keyHolder.setVisibility(View.GONE);

			// hide the signup option once the agreement is accepted
			if(myAccount.getAgreement())
			{
				regHolder.setVisibility(View.GONE);
			}

			CheckBox chk = (CheckBox)findViewById(R.id.chkRegister);
			String txtReg = getContent(getResources().getString(R.string.KEY_REGISTER_TITLE), getResources().getString(R.string.REGISTER_TITLE));
			chk.setText(txtReg.replace("{dentist_name}", clientInfo.getDisplayName()));
			chk.setChecked(!myAccount.getAgreement());
		}
		else
		{
			// Family-member layout: location, register and key inputs are hidden, and the age
			// spinner shows only for a non-main account when the client type ID is 3.
			lblWelcome.setText("Family Member");
			locHolder.setVisibility(View.GONE);
			regHolder.setVisibility(View.GONE);
			keyHolder.setVisibility(View.GONE);

			if(clientInfo.getTypeID() == 3 && !isMainAccount)
			{
				ageHolder.setVisibility(View.VISIBLE);
			}
			else
			{
				ageHolder.setVisibility(View.GONE);
			}

			// A new member or the main account cannot be deleted here, and the email and phone
			// fields are overwritten with the main account's values.
			if(myAccount.getID() == 0 || isMainAccount)
			{
				btnDelete.setVisibility(View.GONE);
				
				txtEmail.setText(mainAccount.getEmail());
				txtPhone.setText(mainAccount.getPhone());
			}
		}

		// Filled last, so the fallback key chosen in the single-key branch is the one shown.
		EditText txtKey = (EditText)findViewById(R.id.inpKey);
		txtKey.setText(key);
	}

	// reminder timer
	public static void setReminderTimer(Context ctx, String reminderInterval, String savedTime)
	{
		// Both strings must parse as numbers or a NumberFormatException is thrown; an interval of
		// 0 schedules nothing.
		int recallMonths = Integer.parseInt(reminderInterval);
		long lastSavedTime = Long.parseLong(savedTime);

		if(recallMonths != 0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastSavedTime);
			// Calendar adds calendar months, so an interval of "4" from a saved time T fires four
			// months after T, with the day of month adjusted for shorter months.
			cal.add(Calendar.MONTH, recallMonths);

			// The formatted date is used only in the log lines below.
			String dateString = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(cal.getTimeInMillis()));
			Log.d(LOG_TAG, "Last Saved Time: " + dateString);
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

			Intent iAlarm = new Intent();
			iAlarm.setClassName(ReminderAlarm.class.getPackage().getName(), ReminderAlarm.class.getName());
			iAlarm.putExtra("recallReminderInterval", reminderInterval);

			// Request code 0 and an intent aimed at ReminderAlarm give the same PendingIntent on
			// every call, so each new alarm replaces the previously scheduled one.
			PendingIntent pAlarm = PendingIntent.getBroadcast(ctx, 0, iAlarm, 0);

			Log.d(LOG_TAG, "alarm 1: " + pAlarm + "interval: " + reminderInterval + " lastTimeSaved: " + dateString);

			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pAlarm);
		}
	}

	/**
	 * Builds an intent with the same component and request code 0 as setReminderTimer; extras are
	 * ignored in PendingIntent matching, so this matches the scheduled reminder and cancels it.
	 */
	public static void cancelReminderTimer(Context ctx)
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		Intent iAlarm = new Intent();
		iAlarm.setClassName(ReminderAlarm.class.getPackage().getName(), ReminderAlarm.class.getName());

		PendingIntent pAlarm = PendingIntent.getBroadcast(ctx, 0, iAlarm, PendingIntent.FLAG_CANCEL_CURRENT);

		Log.d(LOG_TAG, "cancel alarm 1: " + pAlarm);

		am.cancel(pAlarm);
	}
	
	/**
	 * Writes an object that maps each stored version name except quickfill and push_special to an
	 * empty string; with no versions an empty object is still written.
	 */
	public static void clearVersions(Context c)
	{
		// get version information
		ClientDB cdb = new ClientDB(c);
		cdb.open();
		ArrayList<VersionItem> versions = cdb.getVersions();
		cdb.close();

		// create version object with emptied entries, keeping out quickfill and push_special
		JSONObject jVersions = new JSONObject();
		try
		{
			for (int i = 0; i < versions.size(); i++)
			{
				if (!versions.get(i).getName().equals("quickfill") && !versions.get(i).getName().equals("push_special"))
				{
					jVersions.put(versions.get(i).getName(), "");
				}
			}
		}
		catch (Exception ex)
		{
			// A failed put is only logged, and whatever entries were added before it are still
			// written below.
			Log.d(LOG_TAG, "error: " + ex.getMessage());
		}
		
		// save the cleared versions
		UpdateDB udb = new UpdateDB(c);
		udb.open();
		udb.updateVersions(jVersions);
		udb.close();
	}
}
