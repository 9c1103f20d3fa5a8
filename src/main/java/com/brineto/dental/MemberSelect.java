/*
 * Lists every account from AccountDB under a header row that cannot be selected, and reports the
 * chosen account back to the caller. The result code is the tapped account's ID. It stays -1 if
 * nothing is tapped. Result 55 from a child screen, or 102 from request 101, is passed up
 * unchanged and closes this screen.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brineto.dental.adapters.MemberSelectAdapter;
import com.brineto.dental.data.AccountDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.AccountItem;

import java.util.ArrayList;

public class MemberSelect extends MainActivity {
	public static final String LOG_TAG = MemberSelect.class.getSimpleName();
	public static final int MEMBER_SELECT_RESULT = 29;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Log.d(LOG_TAG, "request code: " + requestCode + ", result code: " + resultCode);
		
		// Code 55 is forwarded whatever the request code was, while 102 counts only when it
		// answers request 101.
		if (resultCode == 55) {
			setResult(55);
			finish();
		}
		else if (requestCode == 101 && resultCode == 102) {
			setResult(102);
			finish();
		}
	}
	
	public AdapterView.OnItemClickListener selectMemberListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView memberList = (ListView) findViewById(R.id.item_list);
			// With a header added, ListView.getAdapter returns the header-wrapping adapter, so
			// position 1 is the first account, not the second.
			AccountItem item = (AccountItem) memberList.getAdapter().getItem(position);
			
			// The account ID itself becomes the result code the calling activity receives.
			setResult(item.getID());
			finish();
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		setContentView(R.layout.item_list_screen);
		super.onCreate(savedInstanceState);
		
		AccountDB adb = new AccountDB(this);
		adb.open();
		final ArrayList<AccountItem> items = adb.getAllAccounts();
		AccountItem mainAccount = adb.getAccount();
		adb.close();
				
		// This value never reaches the caller, because onCreate ends by setting -1; only a tap
		// replaces that.
		setResult(mainAccount.getID());
		
		ListView lv = (ListView) findViewById(R.id.item_list);
		// The false flag makes the header unselectable, so taps on it never reach
		// selectMemberListener.
		lv.addHeaderView(getLayoutView(R.layout.member_select_header), null, false);
		lv.setOnItemClickListener(selectMemberListener);
		lv.setAdapter(new MemberSelectAdapter(this, items));
		
		setResult(-1);
	}
}
