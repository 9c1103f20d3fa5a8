/*
 * Runs the app's main menu screen. It reads the client, account, info and menu tables, then builds
 * a two-column menu grid, up to three quick-access buttons and a list of recent push messages.
 * refresh() does the rebuild and is called from onCreate, onResume, a "PushNotificationItem"
 * broadcast, any result with request code 101 and a push deletion. Taps pass through the row
 * listeners to toMenuOrtho, or through the quick-access listener, and reach toMenu, which picks a
 * target screen from the item's value string and fills its extras. View tags hold indexes into
 * appMenu and appMenuOrtho, so refresh replaces those lists and rebuilds the views together.
 */
package com.brineto.dental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.AlignerDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.ContactDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.MenuDB;
import com.brineto.dental.data.NameFilter;
import com.brineto.dental.data.PainDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.AlignerItem;
import com.brineto.dental.items.ClientItem;
import com.brineto.dental.items.ContactItem;
import com.brineto.dental.items.LocationItem;
import com.brineto.dental.items.MenuItem;
import com.brineto.dental.items.MenuItemCollection;
import com.brineto.dental.items.MessageItem;
import com.brineto.dental.items.SpecialItem;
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
import java.util.Locale;

public class MobileDentist extends MainActivity
{
	/**
	 * Tag for every log call in this class and in its inner listener classes.
	 */
	public static final String LOG_TAG = MobileDentist.class.getSimpleName();
	/**
	 * Flat menu list loaded by refresh; each quick-access button's tag is 1500 plus an index into
	 * this list, so the list and the buttons must come from the same refresh.
	 */
	private ArrayList<MenuItem> appMenu;
	private ListView mainMenu;
	/**
	 * Rows of the main grid; each collection holds the item shown on the left and, if present, the
	 * one on the right, and the row's position here is the tag on both halves.
	 */
	private ArrayList<MenuItemCollection> appMenuOrtho;

	/**
	 * Client record reloaded by onCreate, onRestoreInstanceState and refresh; it supplies the
	 * display name, home image extension, addresses, website and the type id used to pick icon
	 * drawables.
	 */
	private ClientItem clientInfo;

	/**
	 * Primary account, reloaded from AccountDB alongside the client; its id is passed as
	 * "accountID" to the screens launched from onCreate.
	 */
	private AccountItem account;
	private VersionItem lastLocalUpdate;
	private boolean refreshNotifications = true;

	/**
	 * Starts at 0 and is set to 1 at most once, by the scroll listener, when the list is scrolled
	 * up inside a fixed pixel band.
	 */
	private int logoFlag = 0;

	private ImageButton qaButton1;
	private ImageButton qaButton2;
	private ImageButton qaButton3;
	private LinearLayout pushHolder;
	/**
	 * Written to and read back from the instance-state bundle under the key "currentMenuID".
	 */
	private int currentMenuID = -2;

	/**
	 * Becomes true once a screen started with request code 101 returns; it is saved across
	 * rotation so onCreate does not start AccountProcessing a second time.
	 */
	public boolean didUpdate = false;

	/**
	 * Created fresh in every onResume and unregistered in onPause, so each registration has a
	 * matching unregister.
	 */
	private BroadcastReceiver pushReceiver;

	/**
	 * Static, so it is shared by every instance in the process: the first specials list opened
	 * from the menu or from a push is told to update (doUpdate true) and later ones are not.
	 */
	public static boolean specialsUpdated = false;

	/**
	 * Static copy of the client name, set by refresh and used as the first segment of the tracked
	 * page path when a single doctor's details are opened.
	 */
	public static String currentPath = "";

	/**
	 * Chooses between the teeth-picking and the type-picking emergency screen; refresh recomputes
	 * it from a stored setting and it is also kept across rotation.
	 */
	public boolean includeTeeth = true;

	/**
	 * Handles a tap in a location list: stores the chosen location's second value in the account
	 * and then starts AccountProcessing.
	 */
	public AdapterView.OnItemClickListener selectLocationListener
	= new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The list is looked up by id in this activity's current content view when the tap
			// arrives, not when the listener is created.
			ListView locationList = (ListView) findViewById(R.id.location_list);

			// The adapter's items must be Pair<String, String>; any other item type makes this
			// cast throw ClassCastException.
			@SuppressWarnings("unchecked")
			Pair<String, String> location
			= (Pair<String, String>) locationList.getAdapter().getItem(position);

			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			AccountItem account = adb.getAccount();

			// A new AccountItem is built by copying every field of the stored account in order,
			// with location.second in the slot right after the phone; updateAccount then writes
			// it.
			adb.updateAccount(new AccountItem(account.getID(), account.getName(), account.getEmail(),
					account.getPhone(), location.second.toString(), account.getAgreement(), account.getLocationSelected(),
					account.getAgeType(), account.getLocationID(), account.getFirstName(),
					account.getLastName(), account.getDeviceToken(), account.getExternalID(),
					account.getPushQuickfill(), account.getPushSpecials()));

			adb.close();

			Log.d(LOG_TAG, "Doing Update");
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(),
			AccountProcessing.class.getName());

			// Request code 101 makes onActivityResult set didUpdate and call refresh when
			// AccountProcessing returns.
			startActivityForResult(intent, 101);
		}
	};

	/**
	 * Left half of a grid row; the tag is the row index set in getMenuItem, and column 0 selects
	 * the first item of that row.
	 */
	public final View.OnClickListener menuItemListenerLeft = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// getMenuItem stores the tag as an Integer; converting it to a String and parsing it
			// back yields the same row index.
			int id = Integer.parseInt(v.getTag().toString());
			Log.d(LOG_TAG, "id: " + id);
			toMenuOrtho(id, 0);
		}
	};

	/**
	 * Right half of a grid row; column 1 selects the second item of that row.
	 */
	public final View.OnClickListener menuItemListenerRight = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int id = Integer.parseInt(v.getTag().toString());
			Log.d(LOG_TAG, "id: " + id);
			toMenuOrtho(id, 1);
		}
	};

	/**
	 * Opens the menu item linked to a quick-access button.
	 */
	public final View.OnClickListener quickAccessListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// refresh tags the buttons with 1500 plus the item's index in appMenu, so subtracting
			// 1500 recovers it: tag 1503 opens appMenu.get(3).
			int index = (Integer) v.getTag() - 1500;
			MenuItem menuItem = appMenu.get(index);
			toMenu(menuItem);
		}
	};

	/**
	 * Works out scroll direction by comparing the first visible position with the one seen on the
	 * previous callback.
	 */
	public final AbsListView.OnScrollListener mainMenuScrollListener = new AbsListView.OnScrollListener()
	{
		// Both fields belong to this listener instance and start at 0 and false.
		int	mLastFirstVisibleItem;
		boolean	mIsScrollingUp;

		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// top is the pixel offset of the first visible child from the list's top edge; it
			// becomes negative as that child scrolls out of view, and 0 is used when the list has
			// no children.
			View v = mainMenu.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			Log.d(LOG_TAG, "Top: " + top);

			// Only callbacks from mainMenu itself are used to track direction.
			if (view.getId() == mainMenu.getId())
			{
				final int currentFirstVisibleItem = mainMenu.getFirstVisiblePosition();

				// A larger first-visible position than last time means the content moved toward
				// later rows; a smaller one means it moved back toward the top.
				if (currentFirstVisibleItem > mLastFirstVisibleItem)
				{
					mIsScrollingUp = false;
					Log.i("a", "scrolling down: fvi" + firstVisibleItem);
				}
				else if (currentFirstVisibleItem < mLastFirstVisibleItem)
				{
					mIsScrollingUp = true;
					Log.i("a", "scrolling up: fvi" + firstVisibleItem);

					// The band is inclusive, -700 to -660 pixels, and the logoFlag == 0 check
					// means the flag changes at most once.
					if (	top <= -660 && top >= -700
					&& logoFlag == 0)
					{

						logoFlag = 1;
					}
				}

				// Saved for comparison on the next onScroll call.
				mLastFirstVisibleItem = currentFirstVisibleItem;
			}
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		// Must pair with the registerReceiver call in onResume; onResume builds a new receiver and
		// overwrites the field, so skipping this would leave the old receiver registered.
		unregisterReceiver(pushReceiver);
		super.onPause();
	}

	/**
	 * Registers for the "PushNotificationItem" broadcast so new pushes appear while the screen is
	 * visible, then refreshes to pick up data that other screens changed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("PushNotificationItem");
		pushReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				// Every matching broadcast rebuilds the whole screen, not just the push section.
				refresh();
			}
		};
		registerReceiver(pushReceiver, filter);

		refresh();

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Saves the menu id, the update flag and the teeth flag so a recreated activity (for example
	 * after rotation) starts from the same state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("currentMenuID", currentMenuID);
		outState.putBoolean("didUpdate", didUpdate);

		//restore on rotate
		outState.putBoolean("includeTeeth", includeTeeth);
	}

	/**
	 * Runs after onCreate on recreation. It takes the flags from the bundle but reloads the
	 * account and client from the database rather than from saved state.
	 */
	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);

		includeTeeth = inState.getBoolean("includeTeeth");

		AccountDB adb = new AccountDB(this);
		adb.open();
		account = adb.getAccount();
		adb.close();

		ClientDB cdb = new ClientDB(this);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();

		currentMenuID = inState.getInt("currentMenuID");

		didUpdate = inState.getBoolean("didUpdate");
	}

	/**
	 * Rebuilds the whole screen from the database. It reloads the client and account, decides
	 * which menu values to leave out, reloads both menu lists, lays out the header, fills the
	 * quick-access buttons, removes expired pushes, rebuilds the push rows and rebuilds the menu
	 * grid.
	 */
	@SuppressWarnings("unchecked")
	public void refresh()
	{
		ClientDB cdb = new ClientDB(this);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();

		currentPath = clientInfo.name;

		AccountDB adb = new AccountDB(this);
		adb.open();
		account = adb.getAccount();
		adb.close();

		int painType = 0;
		int totalDoctors = 0;
		int totalServices = 0;
		int totalSocial = 0;

		InfoDB idb = new InfoDB(this);
		idb.open();

		// getContent is given a key resource and a default resource; only the exact text "1" turns
		// teeth selection on, and any other text turns it off.
		String txtIncludeTeeth = getContent(R.string.KEY_EMERGENCY_TEETH_INCLUDE
				,  R.string.EMERGENCY_TEETH_INCLUDE);

		includeTeeth = txtIncludeTeeth.equals("1");

		// The stored value must be an integer string, otherwise Integer.parseInt throws
		// NumberFormatException.
		painType = Integer.parseInt(getContent(R.string.KEY_EMERGENCY_SEND_VALUE,
				R.string.EMERGENCY_SEND_VALUE));

		totalDoctors = idb.countSpecials("doctor");

		totalSocial = idb.countSpecials("social");

		totalServices = idb.countTreatmentDescriptions();
		Log.d(LOG_TAG, "total services: " + totalServices);

		// Collects the names of menu values whose feature has nothing to show: pain_center when
		// painType is 0, doctors or social when no specials of that kind exist, and services when
		// there are no treatment descriptions. The list goes to both MenuDB queries.
		ArrayList<String> options = new ArrayList<String>();

		if (painType == 0)
		{
			options.add("pain_center");
		}

		if (totalDoctors == 0)
		{
			options.add("doctors");
		}

		if (totalSocial == 0)
		{
			options.add("social");
		}

		if (totalServices == 0)
		{
			options.add("services");
		}

		idb.close();

		MenuDB mdb = new MenuDB(this);
		mdb.open();
		// Both lists are replaced here; the quick-access and grid views are retagged further down
		// in this method so their indexes point into the new lists.
		appMenu = mdb.getMenuItemsWithOptions(options);
		appMenuOrtho = mdb.getOrthoMenuItemsWithOptions(options);
		mdb.close();

		setupLogo();

		Resources r = getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();

		// Check if Client has an extension
		String clientExtension = clientInfo.getHomeExt();
		// A non-empty home extension selects the full-screen home-image layout; an empty one
		// collapses the header and hides the gradient and quick-access strip.
		if (!clientExtension.equals(""))
		{
			Log.d(LOG_TAG, "getHomeExt not blank: " + clientInfo.getHomeExt());

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.headerImages);

			LinearLayout menuHolder = (LinearLayout) findViewById(R.id.menu_holder);
			pushHolder = (LinearLayout) findViewById(R.id.push_notification_section);

			float valueInPixels = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());

			float valueInPixels2 = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());

			Log.d(LOG_TAG, "DP to pixels: 370dp=" + valueInPixels + " 96=" + valueInPixels2);

			int valueInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 800,
			getResources().getDisplayMetrics());
			int valueInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100,
			getResources().getDisplayMetrics());

			float density = getResources().getDisplayMetrics().density;

			Log.d(LOG_TAG, "valueInPixels: " + valueInPixels);
			Log.d(LOG_TAG, "valueInDP: " + valueInDp);
			Log.d(LOG_TAG, "valueInDp2: " + valueInDp2);

			//window feature and fullscreen
			getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.main);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Width and height are taken in pixels from the default display.
			Display display = ((WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			int screenHeightDp = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_PX, screenHeight, getResources().getDisplayMetrics());

			int whiteGradientDp = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX, 42, getResources().getDisplayMetrics());
			int logoHeaderDp = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX, 96, getResources().getDisplayMetrics());
			int quickAccessDp = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX, 90, getResources().getDisplayMetrics());


			Log.d(LOG_TAG, "Screen Width: " + screenWidth + " Screen Height: " + screenHeight);

			float whiteGradientToPX = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());

			float logoHeaderToPX = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());

			float quickAccessToPX = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, r.getDisplayMetrics());

			float quickTitleToPX = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

			// push the menu down so it sits at the bottom of the screen
			int topMargin = screenHeight - ((int)whiteGradientToPX + (int)logoHeaderToPX
					+ (int)quickAccessToPX + (int)quickTitleToPX);
			menuHolder.setPadding(0,topMargin,0,0);

			ImageView mainBack = (ImageView) findViewById(R.id.main_background_image);
			// getHomeImage comes from MainActivity and supplies the background drawable behind the
			// menu.
			mainBack.setImageDrawable(getHomeImage());
			// Shown again after a refresh without a home image hid them
			findViewById(R.id.whiteGradient).setVisibility(View.VISIBLE);
			findViewById(R.id.fastMenuContainer).setVisibility(View.VISIBLE);
		}
		else
		{
			Log.d(LOG_TAG, "getHomeExt blank");

			// No home image: the header and menu padding are reset to zero, and the gradient and
			// quick-access strip are removed from layout with GONE rather than only hidden.
			RelativeLayout llImage = (RelativeLayout) findViewById(R.id.headerImages);
			LinearLayout menuHolder = (LinearLayout) findViewById(R.id.menu_holder);
			ImageView whiteGrad = (ImageView) findViewById(R.id.whiteGradient);
			LinearLayout quickAccessHolder = (LinearLayout) findViewById(R.id.fastMenuContainer);

			llImage.setPadding(0,0,0,0);
			menuHolder.setPadding(0,0,0,0);
			whiteGrad.setVisibility(View.GONE);
			quickAccessHolder.setVisibility(View.GONE);
		}

		//This next part builds up to 3 quick access buttons in the main menu screen
		//from the menu items flagged as quick access

		int qaCount = 0;

		// Scans the whole menu in order: the first three items with quickAccess == 1 fill buttons
		// 1, 2 and 3, and once qaCount reaches 3 no branch matches, so any later flagged items get
		// no button.
		for (int i=0;i<appMenu.size();i++)
		{

			if (appMenu.get(i).getQuickAccess() == 1 && qaCount == 0)
			{
				qaButton1 = (ImageButton) findViewById(R.id.fastMenu1);
				// The tag stores the item's index offset by 1500, for example 1504 for appMenu
				// index 4; quickAccessListener reverses this.
				qaButton1.setTag(1500+i);
				qaButton1.setOnClickListener(quickAccessListener);
				Log.d(LOG_TAG, "QA MenuItem: " + appMenu.get(i).getName());
				quickAccessImages(i,appMenu.get(i),R.id.menuQuickAccessImage,
						R.id.menuQuickAccessTitle1);
				qaCount++;
			}
			else if (appMenu.get(i).getQuickAccess() == 1 && qaCount == 1)
			{
				qaButton2 = (ImageButton) findViewById(R.id.fastMenu2);
				qaButton2.setTag(1500+i);
				qaButton2.setOnClickListener(quickAccessListener);
				Log.d(LOG_TAG, "QA MenuItem: " + appMenu.get(i).getName());
				quickAccessImages(i,appMenu.get(i), R.id.menuQuickAccessImage2,
						R.id.menuQuickAccessTitle2);
				qaCount++;
			}
			else if (appMenu.get(i).getQuickAccess() == 1 && qaCount == 2)
			{
				qaButton3 = (ImageButton) findViewById(R.id.fastMenu3);
				qaButton3.setTag(1500+i);
				qaButton3.setOnClickListener(quickAccessListener);
				Log.d(LOG_TAG, "QA MenuItem: " + appMenu.get(i).getName());
				quickAccessImages(i,appMenu.get(i), R.id.menuQuickAccessImage3,
						R.id.menuQuickAccessTitle3);
				qaCount++;
			}
		}


		//Clear old push messages
		// Find date 5 days ago
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_YEAR, -5);
		// 5 days ago in Millis
		long fiveDaysAgo = cal.getTime().getTime();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.d(LOG_TAG, "FiveDate: " + f.format(new Date(fiveDaysAgo)));

		// Delete pushes with a posted date that is older than 5 days ago
		InfoDB idbNotify = new InfoDB(this);
		idbNotify.open();

		// Quickfill entries are cleared with the same cutoff as push messages.
		idbNotify.deleteOldPush(fiveDaysAgo);
		idbNotify.deleteOldQuickfill(fiveDaysAgo);

		// Retrieve push notifications
		ArrayList<MessageItem> pushMessages = idbNotify.getPushMessages();

		idbNotify.close();

		// Create push notifications and add them to the bottom of the view
		pushHolder = (LinearLayout) findViewById(R.id.push_notification_section);
		// Clearing first keeps repeated refreshes from stacking duplicate rows.
		pushHolder.removeAllViews();

		Log.d(LOG_TAG, "Notification Size: " + pushMessages.size());

		for (int i = 0; i < pushMessages.size(); i++)
		{
			// The layout we will set up that will have the button and the x in it
			RelativeLayout relLayout = new RelativeLayout(getApplicationContext());

			//figure out the width of the screen so we can determine what to set the floats to
			Display display = ((WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Each push row is sized from the display width in pixels, read again for every
			// message.
			int screenWidth = display.getWidth();

			// Push specials (type 1) are green, everything else is black
			int bgColor = Color.parseColor("#99000000"); // Black

			if (pushMessages.get(i).pushType == 1)
			{
				bgColor = Color.parseColor("#99009900"); // Green
			}

			// Create the button to display the notification message
			Button msgButton = new Button(getApplicationContext());
			msgButton.setBackgroundColor(bgColor);
			msgButton.setTextColor(Color.WHITE);

			msgButton.setText(pushMessages.get(i).message);
			msgButton.setSingleLine(false);
			// The message button is always three text lines tall; longer messages are cut to three
			// lines.
			msgButton.setLines(3);
			msgButton.setMaxLines(3);
			// Ids 1, 2 and 3 are reused in every row; RelativeLayout rules look up siblings inside
			// their own parent, so the same ids in different rows do not clash.
			msgButton.setId(1);
			// The extra 60 px of right padding keeps the text clear of the close button, which is
			// drawn over the right end of the message button.
			msgButton.setPadding(20, 10, 60, 10);
			msgButton.setGravity(Gravity.LEFT);

			// Create the delete image button
			ImageButton msgImageButton = new ImageButton(getApplicationContext());
			msgImageButton.setBackgroundColor(Color.TRANSPARENT); //Clear Transparent
			msgImageButton.setId(2);
			msgImageButton.setImageResource(R.drawable.push_close);
			msgImageButton.setPadding(0, -20, 0, 0);

			//Create the date post textview
			SimpleDateFormat postdf = new SimpleDateFormat("MM/dd/yyyy  hh:mma", Locale.US);
			// postTime is read as epoch milliseconds, the unit Date(long) expects.
			String dateString = postdf.format(new Date(pushMessages.get(i).postTime));

			TextView msgDate = new TextView(getApplicationContext());
			msgDate.setTextColor(Color.WHITE);
			msgDate.setId(3);
			msgDate.setGravity(Gravity.RIGHT);
			msgDate.setSingleLine(true);
			msgDate.setLines(1);
			msgDate.setMaxLines(1);
			msgDate.setEllipsize(TextUtils.TruncateAt.END);
			msgDate.setText(dateString);
			msgDate.setTextSize(12);
			msgDate.setPadding(0,0,10,0);

			// Create the params for the push message button
			RelativeLayout.LayoutParams relLayoutParamsButton = new RelativeLayout.LayoutParams
			(screenWidth, (int) (70 * metrics.density));
			// Set the margins
			relLayoutParamsButton.setMargins(20, 20, 10, 0);
			relLayoutParamsButton.addRule(RelativeLayout.LEFT_OF, msgButton.getId());

			// Create the params for the imagebutton
			RelativeLayout.LayoutParams relLayoutParamsImageButton = new RelativeLayout.LayoutParams
			((int) (screenWidth * .15), (int) (40 * metrics.density));
			relLayoutParamsImageButton.setMargins(0, 20, 10, 0);
			relLayoutParamsImageButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, msgButton.getId());

			//Create the params for the dateposted textview
			RelativeLayout.LayoutParams relLayoutParamsTextDate = new RelativeLayout.LayoutParams
			(screenWidth, (int) (20 * metrics.density));
			// Set the margins
			relLayoutParamsTextDate.setMargins(20, 15, 10, 0);
			// BELOW id 2 places the date under the close button.
			relLayoutParamsTextDate.addRule(RelativeLayout.BELOW, msgImageButton.getId());

			//Tells us what the pushtype is so we can log it in the console
			Log.d(LOG_TAG, "Push Type Listener:  ID: " + pushMessages.get(i).messageID + " Message:" +
					pushMessages.get(i).message + " Type:" + pushMessages.get(i).pushType);

			// This is for Quick Fill and Push Special
			if (pushMessages.get(i).pushType == 1)
			{
				//Push specials open the specials list when clicked
				msgButton.setOnClickListener(new PushSpecialListener(pushMessages.get(i).messageID));
				//Adds the push button, the image button to delete it, and the date they posted it
				relLayout.addView(msgButton, relLayoutParamsButton);
				relLayout.addView(msgImageButton, relLayoutParamsImageButton);
				relLayout.addView(msgDate, relLayoutParamsTextDate);
			}
			else
			{
				relLayout.addView(msgButton, relLayoutParamsButton);
				relLayout.addView(msgImageButton, relLayoutParamsImageButton);
				relLayout.addView(msgDate, relLayoutParamsTextDate);
			}

			// Set up the delete button
			msgImageButton.setOnClickListener(new PushDeleteListener(pushMessages.get(i).messageID, pushMessages.get(i).pushType));

			pushHolder.addView(relLayout);
		}

		//Add buttons for main menu

		LinearLayout mainMenuLayout = (LinearLayout) findViewById(R.id.main_menu_layout);
		// Clearing first keeps repeated refreshes from stacking duplicate rows; the loop index
		// becomes the row tag.
		mainMenuLayout.removeAllViews();
		Log.d(LOG_TAG, "appMenuOrtho size: " + appMenuOrtho.size());

		for (int i = 0; i < appMenuOrtho.size(); i++)
		{
			mainMenuLayout.addView(getMenuItem(i, appMenuOrtho));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// doLogo and the content view are both set before MainActivity's onCreate runs;
		// requestWindowFeature must come before setContentView or Android throws.
		doLogo = false;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		super.onCreate(savedInstanceState);

		// Without the "isSetup" extra this is false, which makes doUpdate below default to true.
		boolean isSetup = getIntent().getBooleanExtra("isSetup", false);

		AccountDB adb = new AccountDB(this);
		adb.open();
		account = adb.getAccount();
		adb.close();

		ClientDB cdb = new ClientDB(this);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();

		InfoDB idb = new InfoDB(this);
		idb.open();
		// Both the "finished" and "processing" settings are reset to 0 every time this screen is
		// created.
		idb.setSetting("finished", 0);
		idb.setSetting("processing", 0);
		idb.close();

		// Round-trips a fixed string through Util.encrypt and Util.decrypt with a key from
		// Util.getmd5 and only logs the results; an exception is logged and creation continues.
		String test = "TESTencrypt";
		byte[] testB = test.getBytes();
		Log.d(LOG_TAG, "Before Encryption: " + test);

		byte[] testKey = Util.getmd5("test");
		try
		{
			Log.d(LOG_TAG, "Test Key: " + testKey.toString());
			byte[] encrypted = Util.encrypt(testKey, testB);

			String encryptedText = new String(encrypted);
			Log.d(LOG_TAG, "After Encryption: " + encryptedText);
			byte[] decrypted = Util.decrypt(testKey, encrypted);

			String decryptedText = new String(decrypted);
			Log.d(LOG_TAG, "After Decryption: " + decryptedText);

		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, e.getMessage());
		}

		ImageView logoView = (ImageView) findViewById(R.id.logo);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.headerImages);
		LinearLayout menuHolder = (LinearLayout) findViewById(R.id.menu_holder);
		pushHolder = (LinearLayout) findViewById(R.id.push_notification_section);

		// The same home-image layout as refresh's first branch is applied here whether or not the
		// client has a home extension; the refresh call below collapses it again if the extension
		// is empty.
		Resources r = getResources();

		float valueInPixels = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());

		float valueInPixels2 = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());

		Log.d(LOG_TAG, "DP to pixels: 370dp=" + valueInPixels + " 96=" + valueInPixels2);

		int valueInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 800,
		getResources().getDisplayMetrics());
		int valueInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100,
		getResources().getDisplayMetrics());

		float density = getResources().getDisplayMetrics().density;

		Log.d(LOG_TAG, "valueInPixels: " + valueInPixels);
		Log.d(LOG_TAG, "valueInDP: " + valueInDp);
		Log.d(LOG_TAG, "valueInDp2: " + valueInDp2);

		//window feature and fullscreen
		getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Display display = ((WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();


		Log.d(LOG_TAG, "Screen Width: " + screenWidth + " Screen Height: " + screenHeight);

		float whiteGradientToPX = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());

		float logoHeaderToPX = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, r.getDisplayMetrics());

		float quickAccessToPX = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, r.getDisplayMetrics());

		float quickTitleToPX = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

		// push the menu down so it sits at the bottom of the screen
		int topMargin = screenHeight - ((int)whiteGradientToPX + (int)logoHeaderToPX
				+ (int)quickAccessToPX + (int)quickTitleToPX);
		menuHolder.setPadding(0,topMargin,0,0);

		ImageView mainBack = (ImageView) findViewById(R.id.main_background_image);
		mainBack.setImageDrawable(getHomeImage());

		// 55 is the result code an activity that started this one with startActivityForResult will
		// receive.
		setResult(55);

		setupLogo();

		// An explicit "shouldUpdateData" extra overrides the default; otherwise an account update
		// runs unless the screen was opened as part of setup.
		boolean doUpdate = getIntent().getBooleanExtra("shouldUpdateData", !isSetup);

		// The intent's data string must start with a numeric aligner id followed by "-", since it
		// is split on "-" and the first part is parsed.
		if (this.getIntent().hasExtra("toIntent"))
		{
			// The data string must start with a numeric aligner id followed by "-". For example,
			// "12-..." selects aligner 12. A non-numeric prefix makes Integer.parseInt throw.
			String toIntent = this.getIntent().getStringExtra("toIntent");
			//aligner id is the first part of the data string
			int alignerID = Integer.parseInt(getIntent().getDataString().split("-")[0]);

			AlignerDB aldb = new AlignerDB(this);
			aldb.open();
			// If no aligner has that id, item is null, nothing is launched and doUpdate keeps its
			// value.
			AlignerItem item = aldb.selectAlignerWithID(alignerID);
			aldb.close();

			if (item != null)
			{
				// When an aligner screen is opened, the account update is skipped on this start.
				doUpdate = false;

				Log.d(LOG_TAG, "to intent: " + toIntent);
				// Example: aligner at 5 of 10 gives 6 <= 10 and opens AlignerChange; at 10 of 10
				// gives 11 > 10 and opens AlignerFinish. Any toIntent value other than
				// "AlignerChange" also opens AlignerFinish.
				if (toIntent.equals("AlignerChange")
				&& item.currentAligner + 1 <= item.totalAligners)
				{
					//aligner still active, go to must change screen
					Intent intent = new Intent();
					intent.setClassName(AlignerChange.class.getPackage().getName(),
					AlignerChange.class.getName());
					intent.putExtra("alignerCurrent", alignerID);
					intent.putExtra("accountID", account.getID());

					startActivityForResult(intent, 101);
				}
				else
				{
					//otherwise go to the finish screen
					Intent intent = new Intent();
					intent.setClassName(AlignerFinish.class.getPackage().getName(),
					AlignerFinish.class.getName());
					intent.putExtra("alignerCurrent", alignerID);
					intent.putExtra("accountID", account.getID());

					startActivityForResult(intent, 101);
				}
			}
		}

		// Read here because onRestoreInstanceState runs after onCreate; without this a rotation
		// would start AccountProcessing again.
		if (savedInstanceState != null && savedInstanceState.containsKey("didUpdate"))
		{
			didUpdate = savedInstanceState.getBoolean("didUpdate");
		}

		Log.d(LOG_TAG, "didUpdate: " + didUpdate);

		// Runs at most once per activity lifetime; the 101 result sets didUpdate and triggers
		// refresh.
		if (doUpdate && !didUpdate)
		{
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(),
			AccountProcessing.class.getName());

			intent.putExtra("accountID", account.getID());

			// clientID is added only when a client record exists.
			if (clientInfo != null)
			{
				intent.putExtra("clientID", clientInfo.getClientID());
			}

			startActivityForResult(intent, 101);
		}

		refresh();

		//Add buttons for main menu
		LinearLayout mainMenuLayout = (LinearLayout) findViewById(R.id.main_menu_layout);
		Log.d(LOG_TAG, "appMenuOrtho size: " + appMenuOrtho.size());

		for (int i = 0; i < appMenuOrtho.size(); i++)
		{
			mainMenuLayout.addView(getMenuItem(i, appMenuOrtho));
		}

		// The reminder file sits in the app's private "reminder" directory; each line is a code, a
		// comma and a time in milliseconds.
		File rDir = getDir("reminder", Context.MODE_PRIVATE);
		File reminderFile = new File(rDir.getAbsolutePath() + "/reminders.txt");


		// On first run the file is created holding code 4 and the current time, and the timer is
		// set with the same values so the file and the timer agree.
		if (!reminderFile.exists())
		{
			try
			{
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				reminderFile.createNewFile();
				FileWriter fw = new FileWriter(reminderFile);
				BufferedWriter bw = new BufferedWriter(fw);

				bw.write("4," + c.getTimeInMillis());
				bw.close();
				AccountEdit.setReminderTimer(getApplicationContext(), "4",
						String.valueOf(c.getTimeInMillis()));

				Log.d(LOG_TAG, "Reminder Set");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				String sCurrentLine;
				BufferedReader br = new BufferedReader(new FileReader(reminderFile));
				// Each stored line is applied again on every creation: code "0" cancels the timer
				// and any other code resets it with the stored code and time. A line whose first
				// field is not "0" needs a second field, or the split array index throws.
				while ((sCurrentLine = br.readLine()) != null)
				{
					String sCurrentLineSplit[] = sCurrentLine.split(",");

					if (sCurrentLineSplit[0].equals("0"))
					{
						Log.d(LOG_TAG, "onCancel Recall Reminder: " + sCurrentLine);
						AccountEdit.cancelReminderTimer(getApplicationContext());
					}
					else
					{
						Log.d(LOG_TAG, "onSave Recall Reminder: " + sCurrentLine);
						AccountEdit.setReminderTimer(getApplicationContext(),
								sCurrentLineSplit[0], sCurrentLineSplit[1]);

						Log.d(LOG_TAG, "Reminder Set");
					}
				}
				br.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Code 101 covers every screen started for a refresh after it returns (AccountProcessing, the
	 * aligner screens, a contact page); whatever its result code, didUpdate is set and the screen
	 * rebuilt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 101: returned from a screen that may have changed data
		if (requestCode == 101)
		{
			didUpdate = true;
			Log.d(LOG_TAG, "didUpdate:" + didUpdate);
			refresh();
		}
		// If requestCode == 140 we know we got here from SelectLocation
		else if (requestCode == 140 && resultCode > 0)
		{
			ClientDB cdb = new ClientDB(this);
			cdb.open();
			LocationItem item = cdb.getLocation(resultCode);
			cdb.close();

			String company = item.getName();
			String address = item.getAddress();
			String city = item.getCity();
			String state = item.getState();
			String zip = item.getZip();

			// A geo URI centred at 0,0 with a q query asks the map app to search for the address;
			// a '#' or '&' in it is encoded. z=15 sets the zoom level.
			Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(company + "+" + address
					+ "+" + city + "+" + state + "+" + zip, " +") + "&z=15");

			Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
			startActivity(mapIntent);
		}
	}

	/*
	* Quick Access change the pictures and text based on database
	* */
	public void quickAccessImages(int index, MenuItem mi, int qaID, int qaTitleID)
	{
		Context context = getApplicationContext();
		File cDir = context.getDir("menu", Context.MODE_PRIVATE);
		String fileName = mi.getValue();
		if (fileName.equals("links"))
		{
			fileName = fileName + "_" + mi.getMenuID();
			Log.d(LOG_TAG, "ListFileName1: " + fileName);
		}
		Log.d(LOG_TAG, "ListFileName2: " + fileName);
		NameFilter filter = new NameFilter(fileName);
		File[] files = cDir.listFiles(filter);

		ImageView icon = (ImageView) findViewById(qaID);

		Log.d(LOG_TAG, "FilesLength: " + files.length);

		if (files.length > 0)
		{
			BitmapDrawable drbl = new BitmapDrawable(
					getApplicationContext().getResources(), files[0].getAbsolutePath());

			Log.d(LOG_TAG, "drblAbsolute: " + files[0].getAbsolutePath());

			icon.setImageDrawable(drbl);
		}
		else
		{
			// Type 1 is the fallback when no client is loaded.
			int typeID = 1;

			if (clientInfo != null)
			{
				typeID = clientInfo.getTypeID();
			}

			int defaultRid = getApplicationContext().getResources().getIdentifier(fileName,
			"drawable", getApplicationContext().getPackageName());

			int typeRid = getApplicationContext().getResources().getIdentifier(
			fileName + "_" + typeID,
			"drawable", getApplicationContext().getPackageName());

			if (typeRid > 0)
			{
				Log.d(LOG_TAG, "typeRid:" + typeRid);
				icon.setImageResource(typeRid);
			}
			else
			{
				Log.d(LOG_TAG, "defaultRid:" + defaultRid);
				icon.setImageResource(defaultRid);
			}
		}

		TextView quickAccessTitle = (TextView) findViewById(qaTitleID);

		// An empty quick title falls back to the item's full name.
		if (mi.getQuickTitle().equals(""))
		{
			quickAccessTitle.setText(mi.getName());
		}
		else
		{
			quickAccessTitle.setText(mi.getQuickTitle());
		}
	}

	/**
	 * getLogo comes from MainActivity; refresh calls this each time so the logo follows stored
	 * changes.
	 */
	public void setupLogo()
	{
		ImageView img = (ImageView) findViewById(R.id.logo);
		img.setImageDrawable(getLogo());
	}

	/**
	 * Opens the screen for a menu item. "map" and "website" start external views straight away;
	 * every other value sets intentName to a class in the app package, or leaves it empty after
	 * showing an alert or starting a screen directly, and the shared block at the end adds the
	 * common and value-specific extras before launching.
	 */
	public void toMenu(MenuItem mi)
	{
		String ns = getApplicationContext().getPackageName();

		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem client = cdb.getClient();
		cdb.close();

		AccountDB adb = new AccountDB(getApplicationContext());
		adb.open();
		AccountItem mainAccount = adb.getAccount();
		// The number of stored accounts decides below whether the target screen is asked to let
		// the user pick a family member.
		int accounts = adb.count();
		adb.close();

		Log.d(LOG_TAG, "agree: " + mainAccount.getAgreement());

		// Three style resources are joined into one stylesheet, used only by the "hours" page.
		String webStyle = getString(R.string.WEB_HEADING);
		webStyle += getString(R.string.WEB_SUBHEADING);
		webStyle += getString(R.string.WEB_CONTENT);

		int currentAligner = 0;
		int nextAligner = 0;
		boolean doChange = false;

		// Handle quickaccess/not on main menu items here
		if (mi.getValue().equals("map"))
		{
			cdb = new ClientDB(getApplicationContext());
			cdb.open();
			ArrayList<LocationItem> locations = cdb.getLocations();
			cdb.close();

			Log.d(LOG_TAG, "locations: " + locations.size());
			// Zero or one location opens the map immediately, using the client's own address when
			// there are no locations and the single location's address otherwise; several
			// locations open SelectLocation, whose result (code 140) is handled in
			// onActivityResult.
			if (locations.size() <= 1)
			{
				//a single location
				//get the GEO location

				String company = clientInfo.getCompanyName();
				String address = clientInfo.getAddress();
				String city = clientInfo.getCity();
				String state = clientInfo.getState();
				String zip = clientInfo.getZip();

				if (locations.size() == 1)
				{
					//get data from first location
					company = locations.get(0).getName();
					address = locations.get(0).getAddress();
					city = locations.get(0).getCity();
					state = locations.get(0).getState();
					zip = locations.get(0).getZip();
				}

				Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(company + "+" + address + "+" + city + "+" + state + "+" + zip, " +") + "&z=15");

				Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
				startActivity(intent);
			}
			else
			{
				//multiple locations, display selection screen
				Intent selectLocationIntent = new Intent();
				selectLocationIntent.setClassName(getApplicationContext().getPackageName(),
				SelectLocation.class.getName());

				selectLocationIntent.putExtra("titleDisplay",
				getApplicationContext().getString(R.string.SELECT_DIRECTION_TITLE));

				startActivityForResult(selectLocationIntent, 140);
			}
		}
		else if (mi.getValue().equals("website"))
		{
			//open website
			if (clientInfo.getWebsite() == null
			|| clientInfo.getWebsite().equals(""))
			{
				showAlert("Could not open website.");
			}
			else
			{
				Uri webUri = Uri.parse(clientInfo.getWebsite());
				Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
				startActivity(intent);
			}

		}
		else
		{
			Intent intent = new Intent();
			String intentName = "";
			String txtNoAccount = getContent(R.string.KEY_WARNING_NO_ACCOUNT
					,  R.string.WARNING_NO_ACCOUNT);
			// The warning text's {dentist_name} placeholder is replaced with the client's display
			// name before any branch shows it.
			txtNoAccount = txtNoAccount.replace("{dentist_name}", client.getDisplayName());

			if (mi.getValue().equals("pain_center"))
			{
				PainDB pdb = new PainDB(getApplicationContext());
				pdb.open();
				// Stored tooth selections are cleared so each emergency flow starts empty.
				pdb.clearTeeth();
				pdb.close();

				Log.d(LOG_TAG, "include teeth: " + includeTeeth);
				if (includeTeeth)
				{
					intentName = "EmergencyTeeth";
				}
				else
				{
					intentName = "EmergencySelectType";
				}
			}
			else if (mi.getValue().equals("request_apt"))
			{
				// Without an accepted agreement the alert is shown and intentName stays empty, so
				// nothing is launched.
				if (!mainAccount.getAgreement())
				{
					showAlert(txtNoAccount);
				}
				else
				{
					intentName = "ChoiceScreen";
				}
			}
			else if (mi.getValue().equals("planner"))
			{
				intentName = "Treatments";
			}
			else if (mi.getValue().equals("my_account"))
			{
				intentName = "AccountEdit";
			}
			else if (mi.getValue().equals("contact"))
			{
				ContactDB ctdb = new ContactDB(getApplicationContext());
				ctdb.open();
				ArrayList<ContactItem> contacts = ctdb.getContacts();
				ctdb.close();
				Log.d(LOG_TAG, "locations: " + contacts.size());
				// One contact opens that contact's page directly, and intentName stays empty so
				// the generic launch is skipped. None or several open the contact list.
				if (contacts.size() == 1)
				{
					//contact right away
					ContactItem contact = contacts.get(0);

					String style = "<style>body{font-size:16px;"
					+ "font-family:Arial;color:#000000;padding:10px;line-height:22px;}"
					+ " h3{padding-bottom:5px;"
					+ "margin-bottom:0px;color:#1462b5;} "
					+ ".imageHolder{display:block;width:290px;text-align:center;}"
					+ " img{max-width:290px;"
					+ "max-height:200px;}"
					+ " div{font-weight:bold;font-size:14px;}</style>";

					File cDir = getDir("contacts", Context.MODE_PRIVATE);
					NameFilter filter = new NameFilter("contact_mo_" + contact.getContactID());
					File[] files = cDir.listFiles(filter);

					String cImage = "";

					Log.d(LOG_TAG, "files: " + files.length);
					if (files.length > 0)
					{
						cImage = "<div class='imageHolder'><img src='file://" + files[0].getPath()
						+ "' /></div>";
					}

					String content = "<html><head><title>Dental Anywhere</title>" + style + "<body>";
					content += cImage + "<h3>" + contact.getName() + "</h3>"
					+ "<div>" + contact.getTitle() + "</div>"
					+ "<div>" + contact.getEmail() + "</div>"
					+ "<div>" + contact.getPhone() + "</div>"
					+ "<p></p>"
					+ contact.getContent() + "<br><br><br><br><br>";

					content += "</body></html>";

					Intent contactIntent = new Intent();
					contactIntent.setClassName(getApplicationContext().getPackageName(),
					WebContent.class.getName());

					// The left button dials the contact's number with ACTION_DIAL; the right
					// button's action is the SendEmail class name, and contentID tells it which
					// contact to email.
					contactIntent.putExtra("leftTitle", "Call");
					contactIntent.putExtra("leftAction", Intent.ACTION_DIAL);
					contactIntent.putExtra("leftContent", "tel:" + contact.getPhone());

					contactIntent.putExtra("rightTitle", "Email");
					contactIntent.putExtra("rightAction",
					SendEmail.class.getName());

					//for email send
					contactIntent.putExtra("contentID", contact.getContactID());

					// can be text, html, or  url
					contactIntent.putExtra("htmlContent", content);

					startActivityForResult(contactIntent, 101);
				}
				else
				{
					//open contact list
					intentName = "Contact";
				}
			}
			else if (mi.getValue().equals("refer"))
			{
				if (!mainAccount.getAgreement())
				{
					showAlert(txtNoAccount);
				}
				else
				{
					intentName = "ChoiceScreen";
				}
			}
			else if (mi.getValue().equals("aligner"))
			{
				// Only aligners that pass AlignerSettings.alignerIsValid (empty string) and whose
				// next change time has passed count. The first such id becomes currentAligner and
				// the second nextAligner. Example: ids 7 and 9 due, with 9 at 12 of 12, gives
				// current 7, next 9 and isComplete, so AlignerFinish opens.
				AlignerDB aldb = new AlignerDB(this);
				aldb.open();
				ArrayList<AlignerItem> aligners = aldb.selectAllAligners();
				if (aligners.size() > 0)
				{
					boolean isComplete = false;
					for (int i=0; i<aligners.size(); i++)
					{
						if (AlignerSettings.alignerIsValid(aligners.get(i)).equals(""))
						{
							//only aligners whose next change is already due
							Calendar alignerCal = Calendar.getInstance();
							// nextChange is stored in seconds; multiplying by 1000L does the work
							// in long arithmetic, so large values do not overflow int before
							// becoming milliseconds.
							alignerCal.setTimeInMillis(aligners.get(i).nextChange * 1000L);

							Calendar now = Calendar.getInstance();

							// compareTo > 0 means the current time is strictly after the scheduled
							// change.
							if (now.compareTo(alignerCal) > 0)
							{
								if (currentAligner == 0)
								{
									currentAligner = aligners.get(i).alignerID;
								}
								else if (nextAligner == 0)
								{
									nextAligner = aligners.get(i).alignerID;
								}

								if (aligners.get(i).currentAligner + 1 > aligners.get(i).totalAligners)
								{
									//this is finished!
									isComplete = true;
								}
							}
						}
					}

					// Order matters: no due aligner shows the list, any finished due aligner takes
					// precedence over a change, and only otherwise is a change started.
					if (currentAligner == 0)
					{
						//just going to display list of aligners
						intentName = "AlignerList";
					}
					else if (isComplete)
					{
						intentName = "AlignerFinish";
					}
					else
					{
						intentName = "AlignerChange";
						doChange = true;
					}
				}
				else
				{
					//start new one
					intentName = "AlignerStart";
				}

				aldb.close();
			}
			else if (mi.getValue().equals("facebook"))
			{
				intentName = "FacebookStart";
			}
			else if (mi.getValue().equals("specials"))
			{
				intentName = "SpecialList";
			}
			else if (mi.getValue().equals("hours"))
			{
				intentName = "WebContent";
			}
			else if (mi.getValue().equals("services"))
			{
				intentName = "Services";
			}
			else if (mi.getValue().equals("feedback"))
			{
				// A feedback item with no content of its own starts FeedbackBegin; one with
				// content shows that content through LinkContent.
				if (mi.getContent().equals(""))
				{
					intentName = "FeedbackBegin";
				}
				else
				{
					intentName = "LinkContent";
				}
			}
			else if (mi.getValue().equals("doctors"))
			{
				intentName = "SpecialList";
			}
			else if (mi.getValue().equals("education"))
			{
				intentName = "SpecialList";
			}
			else if (mi.getValue().equals("social"))
			{
				intentName = "SpecialList";
			}
			else if (mi.getValue().equals("links"))
			{
				// A links item with no content opens a list of its links (or a single link
				// directly, below); one with content shows that content through LinkContent.
				if (mi.getContent().equals(""))
				{
					intentName = "SpecialList";
				}
				else
				{
					intentName = "LinkContent";
				}
			}
			else if (mi.getValue().equals("payment"))
			{
				intentName = "BillPayStart";
			}
			else if (mi.getValue().equals("photo"))
			{
				intentName = "TakePhoto";
			}
			else if (mi.getValue().equals("family"))
			{
				if (!mainAccount.getAgreement())
				{
					showAlert(txtNoAccount);
				}
				else
				{
					intentName = "AccountSelect";
				}
			}

			// intentName must be a simple class name directly under the app's package, because the
			// class is named as package plus "." plus intentName.
			if (!intentName.equals(""))
			{
				intent.setClassName(ns, ns + "." + intentName);
				intent.putExtra("accountID", mainAccount.getID());

				// With more than one stored account the target screen is asked to let the user
				// pick a member.
				if (accounts > 1)
				{
					intent.putExtra("selectMember", true);
				}

				// The hours page wraps the client's hours, or a default line when they are empty,
				// in the joined stylesheet. The left button label is set only when a support phone
				// exists; otherwise the dial content is empty.
				if (mi.getValue().equals("hours"))
				{
					String content = "<html><head><style>"
					+ webStyle + "</style></head><body>";

					String hours = client.getHours();

					if (hours.equals("")) hours = "Please contact us for availability.";
					content += hours + "<br><br><br><br></body></html>";


					intent.putExtra("htmlContent",content);
					intent.putExtra("leftAction", Intent.ACTION_DIAL);

					if (client.getSupportPhone() == null)
					{
						intent.putExtra("leftContent", "");
					}
					else if (client.getSupportPhone().equals(""))
					{
						intent.putExtra("leftContent", "");
					}
					else
					{
						intent.putExtra("leftTitle", "Call Our Office");
						intent.putExtra("leftContent", "tel:" + client.getSupportPhone());
					}
				}
				else if (mi.getValue().equals("refer"))
				{
					// The titles and target screens are matched by index, so ChoiceScreen pairs
					// "Select from my contacts" with ReferralFind and "Enter contact manually"
					// with ReferralEdit.
					String[] shareTitles = new String[2];

					shareTitles[0] =  "Select from my contacts";
					shareTitles[1] =  "Enter contact manually";

					String[] shareIntents = new String[2];
					shareIntents[0] =  "ReferralFind";
					shareIntents[1] =  "ReferralEdit";


					intent.putExtra("trackPage", "Refer");
					intent.putExtra("choiceTitles", shareTitles);
					intent.putExtra("choiceIntents", shareIntents);
					intent.putExtra("choiceHeader",
					"How would you like to choose a contact to refer to?");
				}
				else if (mi.getValue().equals("request_apt"))
				{
					// As with refer, titles and targets are matched by index; shouldSelectAccount
					// also asks ChoiceScreen to choose which account the request is for.
					String[] shareTitles = new String[2];

					shareTitles[0] =  "Request next available";
					shareTitles[1] =  "Request to fit my schedule";

					String[] shareIntents = new String[2];
					shareIntents[0] =  "RequestAptTreatment";
					shareIntents[1] =  "RequestAptSchedule";


					intent.putExtra("trackPage", "RequestApt");
					intent.putExtra("choiceTitles", shareTitles);
					intent.putExtra("choiceIntents", shareIntents);
					intent.putExtra("choiceHeader",
					"How would you like to request an appointment?");
					intent.putExtra("shouldSelectAccount", true);
				}
				else if (mi.getValue().equals("photo"))
				{
					// Marks this photo flow as non-emergency and names EmergencyComments as the
					// screen to open after the picture.
					intent.putExtra("isEmergency", false);
					intent.putExtra("takePictureTitle",
					getContent(R.string.KEY_PHOTO_CONSULT_CONTENT,
							R.string.PHOTO_CONSULT_CONTENT));

					intent.putExtra("nextIntent", "EmergencyComments");

				}
				else if (mi.getValue().equals("doctors"))
				{
					// More than one doctor opens the doctor list; exactly one switches the target
					// to WebContent with that doctor's details; none opens SpecialList with only
					// the common extras.
					InfoDB idb = new InfoDB(this);
					idb.open();
					ArrayList<SpecialItem> doctors = idb.getSpecials("doctor",true);
					idb.close();

					Log.d(LOG_TAG, "doctors: " + doctors.size());
					if (doctors.size() > 1)
					{
						//re-direct to doctor list
						intent.putExtra("tableName", "doctor");
						intent.putExtra("fileName", "doctor_mo_");
						intent.putExtra("folderName","doctors");
						intent.putExtra("orderByPriority", true);

					}
					else if (doctors.size() == 1)
					{
						//go straight to details
						intent.setClassName(ns, ns + ".WebContent");
						intent.putExtra("htmlContent",
						SpecialList.getItemDetails(this, doctors.get(0), "doctors", "doctor_mo_"));
					}
				}
				else if (mi.getValue().equals("my_account"))
				{
					// Makes AccountEdit refresh its data when it opens.
					intent.putExtra("shouldUpdateData", true);
				}
				else if (mi.getValue().equals("education"))
				{
					//re-direct to education list
					intent.putExtra("tableName", "education");
					intent.putExtra("fileName", "education_mo_");
					intent.putExtra("folderName", "education");
					intent.putExtra("orderByPriority", false);
				}
				else if (mi.getValue().equals("specials"))
				{
					//re-direct to specials list
					intent.putExtra("tableName", "special");
					intent.putExtra("fileName", "special_mo_");
					intent.putExtra("folderName", "specials");
					intent.putExtra("clientID", clientInfo.getClientID());
					intent.putExtra("doUpdate", !specialsUpdated);
					intent.putExtra("version", new String[] { "special" });
					intent.putExtra("orderByPriority", true);

					specialsUpdated = true;
				}
				else if (mi.getValue().equals("payment"))
				{
					String billpaytitle = getResources().getString(R.string.BILL_PAY_START_TITLE);
					String billpayContent
					= getResources().getString(R.string.BILL_PAY_START_CONTENT);

					// The client row is read again here for its quick-pay and pay-plan values,
					// which are passed to BillPayStart.
					cdb.open();
					ClientItem cItem = cdb.getClient();
					int qpay = cItem.quickPay;
					int pPay = cItem.payPlan;
					cdb.close();

					intent.putExtra("quickPayKey", qpay);
					intent.putExtra("payPlanKey", pPay);

					intent.putExtra("leftTitle","Continue");
					intent.putExtra("htmlContent","<h2>" + billpaytitle + "</h2>" + billpayContent);

					intent.putExtra("menuID", mi.getMenuID());
				}
				else if (mi.getValue().equals("links"))
				{
					InfoDB idb = new InfoDB(this);
					idb.open();
					// Links are loaded for this item's menu id.
					ArrayList<SpecialItem> links = idb.getLinks(mi.getMenuID());
					idb.close();

					if (intentName.equals("SpecialList"))
					{
						// With exactly one link the prepared intent is replaced by an ACTION_VIEW
						// intent for its URL, so accountID and selectMember added above are not
						// carried over.
						if (links.size() == 1)
						{
							//This is a direct web link, started below
							Uri webUri = Uri.parse(links.get(0).getContent());
							intent = new Intent(Intent.ACTION_VIEW, webUri);
						}
						else
						{
							//re-direct to links list
							intent.putExtra("tableName", "links");
							intent.putExtra("fileName", "link_mo_");
							intent.putExtra("folderName", "links");
							intent.putExtra("orderByPriority", true);
							intent.putExtra("contentIsUrl", true);
							intent.putExtra("menuID", mi.getMenuID());
						}
					}
					else
					{
						// LinkContent shows the item's name as a heading above its content; the
						// button reads "Next" when the menu has more than one link and "Continue"
						// otherwise.
						if (links.size() > 1)
						{
							intent.putExtra("leftTitle","Next");
						}
						else
						{
						intent.putExtra("leftTitle","Continue");
						}

						intent.putExtra("htmlContent","<h2>" + mi.getName() + "</h2>"
								+ mi.getContent());

						intent.putExtra("menuID", mi.getMenuID());
					}
				}
				else if (mi.getValue().equals("feedback"))
				{
					InfoDB idb = new InfoDB(this);
					idb.open();
					ArrayList<SpecialItem> feedback = idb.getLinks(mi.getMenuID());
					idb.close();

					if (intentName.equals("SpecialList"))
					{
						if (feedback.size() == 1)
						{
							//This is a direct web feedback
							Uri webUri = Uri.parse(feedback.get(0).getContent());
							intent = new Intent(Intent.ACTION_VIEW, webUri);
							startActivity(intent);
						}
						else
						{
							//re-direct to feedback list
							intent.putExtra("tableName", "feedback");
							intent.putExtra("fileName", "feedback_mo_");
							intent.putExtra("folderName", "feedback");
							intent.putExtra("orderByPriority", true);
							intent.putExtra("contentIsUrl", true);
							intent.putExtra("menuID", mi.getMenuID());
						}
					}
					else
					{
						// Same rule as links: "Next" when this menu has several feedback links,
						// "Continue" otherwise, above the item's name and content.
						if (feedback.size() > 1)
						{
							intent.putExtra("leftTitle","Next");
						}
						else
						{
							intent.putExtra("leftTitle","Continue");
						}

						intent.putExtra("htmlContent","<h2>"
						+ mi.getName() + "</h2>" + mi.getContent());

						intent.putExtra("menuID", mi.getMenuID());
					}
				}
				else if (mi.getValue().equals("doctors"))
				{
					InfoDB idb = new InfoDB(this);
					idb.open();
					ArrayList<SpecialItem> doctors = idb.getSpecials("doctor",true);
					idb.close();

					Log.d(LOG_TAG, "doctors: " + doctors.size());
					if (doctors.size() > 1)
					{
						//re-direct to doctor list
						intent.putExtra("tableName", "doctor");
						intent.putExtra("fileName", "doctor_mo_");
						intent.putExtra("folderName","doctors");
						intent.putExtra("orderByPriority", true);
					}
					else if (doctors.size() == 1)
					{
						//go straight to details
						intent.setClassName(ns, ns + ".WebContent");
						intent.putExtra("htmlContent",
						SpecialList.getItemDetails(this,doctors.get(0), "doctors", "doctor_mo_"));

						trackPage("/" + currentPath + "/"
								+ doctors.get(0).getTitle());
					}
				}
				else if (mi.getValue().equals("aligner"))
				{
					// The aligner ids found above are passed on, with zero meaning none was found;
					// the key strings must match what the aligner screens read.
					intent.putExtra("alignerCurrent", currentAligner);
					intent.putExtra("alignerNext", nextAligner);
					intent.putExtra("allignerDoChange", doChange);
				}
				else if (mi.getValue().equals("social"))
				{
					// Social entries use the specials list with the "social" table and treat each
					// entry's content as a URL.
					intent.putExtra("tableName", "social");
					intent.putExtra("fileName", "social_mo_");
					intent.putExtra("folderName", "social");
					intent.putExtra("orderByPriority", true);
					intent.putExtra("contentIsUrl", true);

				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Inflates one grid row for menu.get(index) and tags both halves with that index so the click
	 * listeners can find the row. Item 0 fills the left half and item 1 the right; a row may hold
	 * at most two items because only two text and image views exist. The right half is hidden when
	 * the row has one item.
	 */
	public View getMenuItem(int index,ArrayList<MenuItemCollection> menu)
	{
		Context context = getApplicationContext();

		MenuItemCollection item = menu.get(index);

		LayoutInflater li = (LayoutInflater) context.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent; the caller adds the row to the menu layout.
		View row = li.inflate(R.layout.main_ortho_item, null);

		LinearLayout mLeft = (LinearLayout) row.findViewById(R.id.menuLeft);
		LinearLayout mRight = (LinearLayout) row.findViewById(R.id.menuRight);

		mLeft.setTag(index);
		mRight.setTag(index);

		mLeft.setOnClickListener(menuItemListenerLeft);
		mRight.setOnClickListener(menuItemListenerRight);

		//initialize my values here
		ArrayList<TextView> texts = new ArrayList<TextView>();
		ArrayList<ImageView> images = new ArrayList<ImageView>();

		texts.add((TextView) row.findViewById(R.id.menuTitle1));
		texts.add((TextView) row.findViewById(R.id.menuTitle2));
		images.add((ImageView) row.findViewById(R.id.icon1));
		images.add((ImageView) row.findViewById(R.id.icon2));

		//add menu titles and logos here

		File cDir = context.getDir("menu", Context.MODE_PRIVATE);

		for (int i=0;i<item.getItems().size();i++)
		{
			String dispName = "My Dentist";

			// {dentist_name} in a title is replaced by the client's display name, or by "My
			// Dentist" when that name is empty.
			if (!clientInfo.getDisplayName().equals(""))
			{
				dispName = clientInfo.getDisplayName();
			}

			texts.get(i).setText(item.getItems().get(i).getName()
					.replace("{dentist_name}", dispName));

			String fileName = item.getItems().get(i).getValue();
			Log.d(LOG_TAG, "FileName: " + fileName);

			if (fileName.equals("links"))
			{
				fileName = fileName + "_" + item.getItems().get(i).getMenuID();
				Log.d(LOG_TAG, "ListFileName1: " + fileName);
			}
			else
			{
				Log.d(LOG_TAG, "Filename not equal to links");
			}



			// Icon files in the private "menu" directory take precedence; "links" items match
			// "links_" plus their menu id.
			NameFilter filter = new NameFilter(fileName);
			File[] files = cDir.listFiles(filter);

			if (files.length > 0)
			{
				BitmapDrawable drbl = new BitmapDrawable(context.getResources(),
				files[0].getAbsolutePath());
				images.get(i).setImageDrawable(drbl);
			}
			else
			{
				//for now
				int typeID = 2;

				if (clientInfo != null)
				{
					Log.d(LOG_TAG, "Type ID: " + clientInfo.getTypeID());
					typeID = clientInfo.getTypeID();
				}

				// Drawable fallback: value_typeID first, then the plain value. Unlike the file
				// lookup, both use the raw value, and typeID defaults to 2 here.
				int defaultRid = context.getResources().getIdentifier(
						item.getItems().get(i).getValue(),
						"drawable", context.getPackageName());

				int typeRid = context.getResources().getIdentifier(
						item.getItems().get(i).getValue() + "_" + typeID,
						"drawable", context.getPackageName());

				if (typeRid > 0)
				{
					images.get(i).setImageResource(typeRid);
				}
				else
				{
					images.get(i).setImageResource(defaultRid);
				}
			}
		}

		Log.d(LOG_TAG, "Main Menu Item Not Centered: " + item.getItems().size());

		//the right is empty if there is only one item, hide it
		if (item.getItems().size() <= 1)
		{
			Log.d(LOG_TAG, "Main Menu Item Centered");
			mRight.setVisibility(View.GONE);
		}

		return row;
	}

	/**
	 * row comes from the clicked half's tag and col is 0 for left or 1 for right; a one-item row
	 * hides its right half, so column 1 is not tapped there.
	 */
	public void toMenuOrtho(int row, int col)
	{
		MenuItemCollection miCollection = appMenuOrtho.get(row);
		MenuItem mi = miCollection.getItems().get(col);
		toMenu(mi);
	}

	/**
	 * Deletes one push row from the table that matches its type, then rebuilds the screen so the
	 * row disappears.
	 */
	public class PushDeleteListener implements android.view.View.OnClickListener
	{
		int pushID;
		int pushType;

		public PushDeleteListener(int pushID, int pushType)
		{
			this.pushID = pushID;
			this.pushType = pushType;
		}

		public void onClick(View v)
		{
			Log.d(LOG_TAG, "Push Delete Button Clicked");

			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();

			// Type 1 is a push special; every other type is deleted as a quickfill entry.
			if (pushType == 1)
			{
				Log.d(LOG_TAG, "Deleted Push Special ID: " + this.pushID);
				idb.deletePushSpecial(this.pushID);
			}
			else
			{
				Log.d(LOG_TAG, "Deleted Quick FIll ID: " + this.pushID);
				idb.deleteQuickFill(this.pushID);
			}

			idb.close();

			// Rebuilds the whole screen, including the push section, from the database.
			refresh();
		}
	}

	/**
	 * Opens the specials list from a push special with the same extras as the specials menu entry,
	 * plus a flag and the push id so the list knows it was opened from a notification.
	 */
	public class PushSpecialListener implements android.view.View.OnClickListener
	{
		int pushID;

		public PushSpecialListener(int pushID)
		{
			this.pushID = pushID;
		}

		public void onClick(View v)
		{
			Log.d(LOG_TAG, "Push Special Button Clicked");

			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();
			idb.getSpecials("special", true);
			idb.close();

			Intent intent = new Intent();
			String ns = getApplicationContext().getPackageName();
			String intentName = "SpecialList";

			intent.setClassName(ns, ns + "." + intentName);
			intent.putExtra("tableName", "special");
			intent.putExtra("fileName", "special_mo_");
			intent.putExtra("folderName", "specials");
			intent.putExtra("clientID", clientInfo.getClientID());
			// Shares the static specialsUpdated flag with toMenu, so only the first specials list
			// opened by either path is told to update.
			intent.putExtra("doUpdate", !specialsUpdated);
			intent.putExtra("version", new String[] { "special" });
			intent.putExtra("orderByPriority", true);

			intent.putExtra("FROM_SPECIAL_PUSH_NOTIFICATION", true);
			intent.putExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", this.pushID);

			specialsUpdated = true;

			startActivity(intent);

		}
	}
}
