/*
 * Adapts the activity's list of school sections to the pinned-header list. Each ParentSchool
 * becomes a header row showing parentName, and each School becomes a row showing its name and a
 * tick when it is checked. The adapter keeps the list reference it was given, so the owner changes
 * that list in place and calls a notify method rather than passing in a new list.
 */
package com.dormelia.android.ui.login;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormelia.android.R;
import com.dormelia.android.been.ParentSchool;
import com.dormelia.android.been.School;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;

import java.util.ArrayList;

public class SchoolSectionedAdapter extends PinnedSectionedBaseAdapter {

	private ArrayList<ParentSchool> parentList;
	
	public SchoolSectionedAdapter(Activity mActivity, ArrayList<ParentSchool> parentList) {
		this.parentList = parentList;
	}

	@Override
	public School getItem(int section, int position) {
		// Section and position must be in range of the current list; only a null list is guarded.
		return parentList!=null ? parentList.get(section).schools.get(position) : null;
	}

	@Override
	public long getItemId(int section, int position) {

		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return parentList==null? 0:parentList.size();
	}

	@Override
	public int getCountForSection(int section) {
		return parentList != null? parentList.get(section).schools.size() : 0;
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		// A recycled row is reused as it is, and only the name text and tick visibility are reset,
		// so both must be set on every call.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.start_region_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		School item = getItem(section, position);
		((TextView)layout.findViewById(R.id.tv_region_item_name)).setText(item.getName());
		if(item.isCheck()){
			layout.findViewById(R.id.tv_check).setVisibility(View.VISIBLE);
		}else{
			layout.findViewById(R.id.tv_check).setVisibility(View.GONE);
		}
		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.start_region_header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		// Reads the header text from parentList without a null check, so this depends on being
		// called only for sections below getSectionCount.
		ParentSchool parentSchool = parentList.get(section);
		((TextView)layout.findViewById(R.id.tv_region_item_title)).setText(parentSchool.parentName);
		return layout;
	}
}
