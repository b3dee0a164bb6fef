package com.samsung.sdet.benchmarkcommomlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.List;

/**
 * List of menu entries, each shown as a check box; the list's own item clicks change the checks.
 */
public class CheckboxMenuAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<String> mItems;
	private final boolean[] mSelected;

	public CheckboxMenuAdapter(Context context, List<String> items) {
		mContext = context;
		mItems = items;
		mSelected = new boolean[items.size()];
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckBox checkBox = (convertView instanceof CheckBox) ? (CheckBox) convertView : new CheckBox(mContext);
		// Left to the list, so that a tap on the row reaches its item click listener.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		checkBox.setText(mItems.get(position));
		checkBox.setChecked(mSelected[position]);
		return checkBox;
	}

	public boolean getSelectedId(int position) {
		return mSelected[position];
	}

	public boolean[] getSelectedIds() {
		return mSelected;
	}

	public void setChecked(int position, boolean checked) {
		mSelected[position] = checked;
	}

	public void setAllChecked(boolean checked) {
		for (int i = 0; i < mSelected.length; i++) {
			mSelected[i] = checked;
		}
	}
}
