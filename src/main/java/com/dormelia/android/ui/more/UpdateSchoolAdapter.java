/*
 * Feeds a pinned, sectioned list from the SchoolList groups that UpdateSchoolActivity owns. Each
 * group is one section, with its title in the header and its schools as rows. A row shows icon,
 * name, city, member and secret counts and a follow view. The row whose id equals the activity's
 * current_sid is styled as already updated and ignores taps; taps on other rows go to
 * FollowListener.onFollow. Row views are recycled through ItemHolder tags.
 */
package com.dormelia.android.ui.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormelia.android.R;
import com.dormelia.android.been.School;
import com.dormelia.android.been.SchoolList;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;

import java.util.ArrayList;

public class UpdateSchoolAdapter extends PinnedSectionedBaseAdapter {

	private ArrayList<SchoolList> schoolParents;
	private LayoutInflater inflator;
	private UpdateSchoolActivity mActivity;

	/**
	 * Implemented by UpdateSchoolActivity, which gets the school the user chose.
	 */
	protected interface FollowListener {
		public void onFollow(School school);
	}

	private FollowListener onFollowListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public UpdateSchoolAdapter(UpdateSchoolActivity aty, ArrayList<SchoolList> schoolParents, LayoutInflater inflator, FollowListener onFollow) {
		this.schoolParents = schoolParents;
		this.mActivity = aty;
		this.inflator = inflator;
		this.onFollowListener = onFollow;

		imageLoader = ImageLoader.getInstance();
		// Loaded icons are cached both in memory and on disc.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

	}

	@Override
	public School getItem(int section, int position) {
		// A null list gives null, but a section or position out of range throws.
		return schoolParents != null ? schoolParents.get(section).schools.get(position) : null;
	}

	@Override
	public long getItemId(int section, int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return schoolParents != null ? schoolParents.size() : 0;
	}

	@Override
	public int getCountForSection(int section) {
		return schoolParents != null ? schoolParents.get(section).schools.size() : 0;
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// A new row is inflated once and its child views are cached in the tag; recycled rows
		// reuse that holder.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.school_listview_item, null);
			holder = new ItemHolder();
			holder.iv_icon = convertView.findViewById(R.id.iv_icon);
			holder.tv_name = convertView.findViewById(R.id.tv_school_name);
			holder.tv_city = convertView.findViewById(R.id.tv_city);
			holder.tv_member = convertView.findViewById(R.id.tv_member);
			holder.tv_msg = convertView.findViewById(R.id.tv_msg);
			holder.tv_follow = convertView.findViewById(R.id.tv_follow);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		final School item = getItem(section, position);

		if (item != null) {

			// Clears the recycled row's old image so it does not show while the new icon loads.
			holder.iv_icon.setImageDrawable(null);
			imageLoader.displayImage(item.getIcon(), holder.iv_icon);

			holder.tv_name.setText(item.getName());
			holder.tv_city.setText(item.getCity());
			holder.tv_member.setText(String.format(mActivity.getString(R.string.school_people), String.valueOf(item.getMember())));
			holder.tv_msg.setText(String.format(mActivity.getString(R.string.school_secret), String.valueOf(item.getMimi())));

			// Rebound on every bind, so the listener always refers to this row's school and not to
			// one the view showed earlier.
			holder.tv_follow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checked at click time, so it uses the current_sid held when the tap happens.
					if(!item.getId().equals(mActivity.current_sid)){
						onFollowListener.onFollow(item);
					}
				}
			});

			// For example, with current_sid "5" the row with id "5" reads updated in the focus
			// colour, and every other row reads update.
			if (item.getId().equals(mActivity.current_sid)) {
				holder.tv_follow.setText(R.string.updated);
				holder.tv_follow.setTextColor(mActivity.getResources().getColor(R.color.hall_title_font_focus));
			} else {
				holder.tv_follow.setText(R.string.update);
				holder.tv_follow.setTextColor(mActivity.getResources().getColor(R.color.page_filter_item_text_color));
			}

			// Hides the divider under the last row of a section: in a section of 3, position 2
			// gives 3 == 3.
			if (position + 1 == schoolParents.get(section).schools.size()) {
				convertView.findViewById(R.id.v_lastline).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.v_lastline).setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			// Header views are inflated from the parent's context, not from the inflater passed
			// in.
			LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.school_header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}

		SchoolList schoolParent = schoolParents.get(section);

		((TextView) layout.findViewById(R.id.tv_region_item_title)).setText(schoolParent.title);

		return layout;
	}

	private class ItemHolder {
		public ImageView iv_icon;
		public TextView tv_name;
		public TextView tv_city;
		public TextView tv_member, tv_msg, tv_follow;
	}
}
