/*
 * Loads every location from ClientDB once, in onCreate, and shows each as a two-line row. The
 * title comes from titleDisplay, or from a string resource when that extra is missing. Choosing a
 * row ends the screen with the location's ID as the result code and no data Intent, so the caller
 * reads the choice from resultCode alone.
 */
package com.brineto.dental;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.dental.data.ClientDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.LocationItem;

import java.util.ArrayList;

/**
 * Lists the stored locations under the titleDisplay extra. A tap returns the location's ID as the
 * result code itself (MobileDentist request 140); Back returns RESULT_CANCELED (0).
 */
public class SelectLocation extends MainActivity {
	public static final String LOG_TAG = SelectLocation.class.getSimpleName();

	public final AdapterView.OnItemClickListener locationListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocationItem item = (LocationItem) parent.getItemAtPosition(position);
			Log.d(LOG_TAG, "selected location: " + item.getLocationID());
			// A location with ID 0 returns the same code as Back (RESULT_CANCELED), and one with
			// ID -1 the same code as RESULT_OK.
			setResult(item.getLocationID());
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.select_location_screen);
		super.onCreate(savedInstanceState);

		refreshAccount(getIntent().getIntExtra("accountID", 0));

		String title = getIntent().getStringExtra("titleDisplay");
		TextView txtTitle = (TextView) findViewById(R.id.selectLocationTitle);
		txtTitle.setText(title != null ? title : getString(R.string.SELECT_DIRECTION_TITLE));

		ClientDB cdb = new ClientDB(this);
		cdb.open();
		// The list is read only here, so later database changes are not shown until the screen is
		// created again.
		ArrayList<LocationItem> locations = cdb.getLocations();
		cdb.close();
		Log.d(LOG_TAG, "locations: " + locations.size());

		ListView lv = (ListView) findViewById(R.id.selectLocationList);
		lv.setAdapter(new LocationAdapter(this, locations));
		lv.setOnItemClickListener(locationListener);
	}

	// Two-line rows: the name, then the address.
	static class LocationAdapter extends ArrayAdapter<LocationItem> {
		LocationAdapter(Context context, ArrayList<LocationItem> items) {
			super(context, android.R.layout.simple_list_item_2, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; both text fields are overwritten below, so no
			// text from an earlier position stays.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			// text2 is the address, a newline, then "City, State Zip", e.g. "12 Main St" over
			// "Springfield, IL 62701".
			LocationItem item = getItem(position);
			((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
			((TextView) row.findViewById(android.R.id.text2)).setText(item.getAddress() + "\n"
					+ item.getCity() + ", " + item.getState() + " " + item.getZip());
			return row;
		}
	}
}
