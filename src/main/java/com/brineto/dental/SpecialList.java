/*
 * Picks its rows from the launch Intent: menuID > 0 loads links; otherwise tableName loads
 * specials, optionally ordered by priority; otherwise the list is empty. On a fresh start with
 * doUpdate set, it resets the processing settings and runs AccountProcessing as request 101, then
 * reloads the list when that returns. A special named by a push notification is held in pushID,
 * kept across recreation, and opened once it appears among the loaded items. Opening an item
 * either views its content as a URL or renders getItemDetails into HTML for WebContent.
 */
package com.brineto.dental;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.NameFilter;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.SpecialItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists specials, doctors, education, social items (extra tableName) or the links of a menu item
 * (extra menuID). A tap opens the item's URL (contentIsUrl) or its details in WebContent.
 */
public class SpecialList extends MainActivity {
	public static final String LOG_TAG = SpecialList.class.getSimpleName();
	/**
	 * Set by refreshData and read by openPushSpecial; each refresh replaces it with a new list.
	 */
	ArrayList<SpecialItem> items;
	// id of a pushed special still to be opened, 0 when none
	int pushID = 0;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		// Saving pushID lets a special still waiting to be opened survive recreation; onCreate
		// restores it instead of reading the push extras again.
		outState.putInt("pushID", pushID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 101 is AccountProcessing returning after the update: show the new data.
		if (requestCode == 101) {
			// The list is reloaded before openPushSpecial because the pushed special may exist
			// only in the data the update brought.
			refreshData();
			openPushSpecial();
		}
	}

	/**
	 * Builds a special's details page: its image (the file in the private folderName folder whose
	 * name starts with filePrefix and the special's id), its title and its content.
	 */
	public static String getItemDetails(Context context, SpecialItem item, String folderName, String filePrefix) {
		String style = "<style>body{font-size:16px;font-family:Arial;color:#000000;padding:10px;line-height:22px;}"
				+ " h3{padding-bottom:5px;margin-bottom:0px;color:#1462b5;}"
				+ " .imageHolder{display:block;width:290px;text-align:center;}"
				+ " img{max-width:290px;max-height:200px;}</style>";

		String image = "";
		if (folderName != null) {
			File dir = context.getDir(folderName, Context.MODE_PRIVATE);
			// The name pattern is filePrefix followed by the id, e.g. "img" and 12 give "img12".
			// Matching is up to NameFilter, and only the first file listed is used.
			File[] files = dir.listFiles(new NameFilter(filePrefix + item.getSpecialID()));
			// listFiles returns null when the folder cannot be listed, hence the null check.
			if (files != null && files.length > 0) {
				image = "<div class='imageHolder'><img src='file://" + files[0].getPath() + "' /></div>";
			}
		}

		// Title and content are inserted without escaping, so content can carry its own markup;
		// the trailing breaks leave space below the text.
		return "<html><head>" + style + "</head><body>" + image + "<h3>" + item.getTitle() + "</h3>"
				+ item.getContent() + "<br><br><br><br><br></body></html>";
	}

	public void refreshData() {
		Intent i = getIntent();
		int menuID = i.getIntExtra("menuID", 0);
		String tableName = i.getStringExtra("tableName");

		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		// menuID takes precedence when both menuID and tableName are given.
		if (menuID > 0) {
			items = idb.getLinks(menuID);
		}
		else if (tableName != null) {
			items = idb.getSpecials(tableName, i.getBooleanExtra("orderByPriority", false));
		}
		else {
			// The empty list keeps items non-null for the adapter and for openPushSpecial.
			items = new ArrayList<SpecialItem>();
		}
		idb.close();
		Log.d(LOG_TAG, "items: " + items.size());

		ListView lv = (ListView)findViewById(R.id.item_list);
		// Each row shows the item's title instead of the text ArrayAdapter would take from
		// toString.
		lv.setAdapter(new ArrayAdapter<SpecialItem>(this, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView)super.getView(position, convertView, parent);
				row.setText(getItem(position).getTitle());
				return row;
			}
		});
		lv.setOnItemClickListener(selectListener);
	}

	public void openItem(SpecialItem item) {
		Intent intent;
		// contentIsUrl applies to the whole list: every item's content is then parsed as a URI.
		if (getIntent().getBooleanExtra("contentIsUrl", false)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getContent()));
		}
		else {
			intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), WebContent.class.getName());
			intent.putExtra("accountID", myAccount.getID());
			// The folderName and fileName extras become the folder and prefix; without folderName
			// no image is looked up.
			intent.putExtra("htmlContent", getItemDetails(this, item,
					getIntent().getStringExtra("folderName"), getIntent().getStringExtra("fileName")));
		}

		try {
			// ActivityNotFoundException is thrown when no app handles the Intent, e.g. a URL with
			// a scheme nothing can view.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG, "Could not open " + item.getContent(), e);
			showAlert("Could not open this item.");
		}
	}

	private void openPushSpecial() {
		if (pushID == 0) return;

		for (SpecialItem item : items) {
			if (item.getSpecialID() == pushID) {
				// pushID is cleared before opening, so a later refresh does not open the special
				// again.
				pushID = 0;
				openItem(item);
				return;
			}
		}
		// pushID stays set, so a refresh after a later update can still open the special.
		Log.d(LOG_TAG, "pushed special not found: " + pushID);
	}

	public AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			openItem((SpecialItem)parent.getAdapter().getItem(position));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.item_list_screen);
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		int accountID = i.getIntExtra("accountID", 0);
		refreshAccount(accountID);

		boolean doUpdate = false;
		// Only a fresh start reads doUpdate and the push extras. A recreated screen restores
		// pushID and skips the update, so AccountProcessing is not started a second time.
		if (savedInstanceState == null) {
			doUpdate = i.getBooleanExtra("doUpdate", false);
			if (i.getBooleanExtra("FROM_SPECIAL_PUSH_NOTIFICATION", false)) {
				pushID = i.getIntExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", 0);
			}
		}
		else {
			pushID = savedInstanceState.getInt("pushID");
		}
		Log.d(LOG_TAG, "doUpdate: " + doUpdate + ", pushID: " + pushID);

		// The current data is shown first, even when an update follows.
		refreshData();

		if (doUpdate) {
			// The processing screens run only when both settings are 0.
			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();
			idb.setSetting("processing", 0);
			idb.setSetting("finished", 0);
			idb.close();

			// The pushed special is opened when the update returns (onActivityResult).
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
			intent.putExtra("accountID", myAccount.getID());
			intent.putExtra("clientID", i.getIntExtra("clientID", 0));
			// version is passed on as the string array it arrived as.
			intent.putExtra("version", i.getStringArrayExtra("version"));
			startActivityForResult(intent, 101);
		}
		else {
			// Without an update, the data is already loaded, so the pushed special can open now.
			openPushSpecial();
		}
	}
}
