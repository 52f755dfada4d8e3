/*
 * Adapts a list of provinces, each holding its cities, to a pinned-section list. Each province is
 * a section whose header shows its name, and each city is a row showing its name and a check mark
 * when it is checked. Row and header views are inflated once and then reused through convertView.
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
import com.dormelia.android.been.City;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;

import java.util.ArrayList;

public class CitySectionedAdapter extends PinnedSectionedBaseAdapter {
	private ArrayList<RegisteSecondActivity.ProvicesList> provicesList;

	public CitySectionedAdapter(Activity mActivity,
			ArrayList<RegisteSecondActivity.ProvicesList> provicesList) {
		this.provicesList = provicesList;
	}

	@Override
	public City getItem(int section, int position) {
		// A null list gives a null item and zero sections, and also zero rows in
		// getCountForSection; an index outside the lists makes ArrayList throw.
		if (provicesList != null)
			return provicesList.get(section).citys.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int section, int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return provicesList != null ? provicesList.size() : 0;
	}

	@Override
	public int getCountForSection(int section) {
		return provicesList != null ? provicesList.get(section).citys.size() : 0;
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		// Recycled rows are cast back to LinearLayout, so convertView must come from this same
		// layout.
		if (convertView == null) { // 第一次初始化，生成view
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(
					R.layout.start_region_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		City item = getItem(section, position);
		TextView tv = layout
				.findViewById(R.id.tv_region_item_name);
		tv.setText(item.getName());
		
		// Visibility is set in both branches because a recycled row may still show the check state
		// of the city it showed before.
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
			layout = (LinearLayout) inflator.inflate(
					R.layout.start_region_header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}

		RegisteSecondActivity.ProvicesList proParent = provicesList.get(section);
		TextView textView = layout
				.findViewById(R.id.tv_region_item_title);
		textView.setText(proParent.name);
		return layout;
	}

}
