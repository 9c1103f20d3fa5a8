/*
 * Adapts a list of AccountItem for a ListView, using the platform's one-line row layout and
 * showing each account's name in it.
 */
package com.brineto.dental.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brineto.dental.items.AccountItem;

import java.util.ArrayList;

/**
 * One row per account, showing its name. getItem returns the AccountItem.
 */
public class MemberSelectAdapter extends ArrayAdapter<AccountItem> {

	public MemberSelectAdapter(Context context, ArrayList<AccountItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or recycles simple_list_item_1, whose root view is a TextView,
		// so the cast holds; the toString text is then replaced by getName().
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getName());
		return row;
	}
}
