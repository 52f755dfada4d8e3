/*
 * Exposes RegionActivity's section list through a PinnedSectionedBaseAdapter. Each RegionList is a
 * section: its name becomes the pinned header and its regions become rows showing name and code.
 * The adapter holds the caller's list without copying it, so it reflects whatever that list
 * contains when the view asks.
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
import com.dormelia.android.been.Region;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;

import java.util.ArrayList;

public class RegionSectionedAdapter extends PinnedSectionedBaseAdapter {

	private ArrayList<RegionActivity.RegionList> regionParents;
	private LayoutInflater inflator;

	public RegionSectionedAdapter(Activity mActivity,
			ArrayList<RegionActivity.RegionList> regionParents) {
		this.regionParents = regionParents;
		inflator = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Region getItem(int section, int position) {
		// A null list yields no item, and getSectionCount and getCountForSection report zero in
		// that case.
		return regionParents != null ? regionParents.get(section).regions
				.get(position) : null;
	}

	@Override
	public long getItemId(int section, int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getSectionCount() {
		int count = 0;
		if (regionParents != null) {
			count = regionParents.size();
		}
		return count;
	}

	@Override
	public int getCountForSection(int section) {
		int count = 0;
		if (regionParents != null) {
			count = regionParents.get(section).regions.size();
		}
		return count;
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		// Reuses a recycled row when the list offers one, and only inflates a new row otherwise.
		if (convertView == null) {
			layout = (LinearLayout) inflator.inflate(
					R.layout.start_region_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		Region item = getItem(section, position);
		((TextView) layout.findViewById(R.id.tv_region_item_name)).setText(item
				.getName());
		((TextView) layout.findViewById(R.id.tv_region_item_code)).setText(item
				.getCode());
		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			// Header views are inflated with an inflater taken from the parent's context rather
			// than the stored one.
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(
					R.layout.start_region_header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		RegionActivity.RegionList regParent = regionParents.get(section);
		((TextView) layout.findViewById(R.id.tv_region_item_title))
				.setText(regParent.name);
		return layout;
	}

}
