/*
 * Adapts a list of titled SchoolList sections to a pinned-header list: each section gives one
 * header row showing its title, followed by one row per school. Section and row counts are read
 * live from the list passed to the constructor, so the owner can refill that list and then call
 * notifyDataSetChanged. Item rows reuse their views through an ItemHolder tag, load icons through
 * the shared ImageLoader, and pass taps on the follow label to FollowListener with the School
 * shown in that row.
 */
package com.dormelia.android.ui.school;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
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

public class SchoolAdapter extends PinnedSectionedBaseAdapter {
	private Activity mActivity;
	/**
	 * Only the reference is kept. SchoolFragment clears and refills this same list, so the counts
	 * always follow its current contents.
	 */
	private ArrayList<SchoolList> schoolParents;
	private LayoutInflater inflator;
	private FollowListener onFollowListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	public SchoolAdapter(Activity mActivity, ArrayList<SchoolList> schoolParents, LayoutInflater inflator, FollowListener onFollow) {
		this.schoolParents = schoolParents;
		this.mActivity = mActivity;
		this.inflator = inflator;
		onFollowListener = onFollow;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public School getItem(int section, int position) {
		// A null list gives null. Section and position are used directly as indices, so
		// out-of-range values throw.
		return schoolParents != null ? schoolParents.get(section).schools.get(position) : null;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return schoolParents != null ? schoolParents.size() : 0;
	}

	@Override
	public int getCountForSection(int section) {
		return  schoolParents != null ? schoolParents.get(section).schools.size() : 0;
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ItemHolder holder;
		// A new row is inflated and its child views are cached in an ItemHolder stored as the tag.
		// A recycled row gets its holder back from that tag.
		if(convertView == null){
			convertView = inflator.inflate(R.layout.school_listview_item, null);
			holder = new ItemHolder();
			holder.iv_icon = convertView
					.findViewById(R.id.iv_icon);
			holder.tv_name = convertView.findViewById(R.id.tv_school_name);
			holder.tv_city = convertView.findViewById(R.id.tv_city);
			holder.tv_member = convertView.findViewById(R.id.tv_member);
			holder.tv_msg = convertView.findViewById(R.id.tv_msg);
			holder.tv_follow = convertView.findViewById(R.id.tv_follow);
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		final School item = getItem(section, position);
		if(item != null){
			// Clearing the image first keeps a recycled row from showing the previous school's
			// icon while the new one loads.
			holder.iv_icon.setImageDrawable(null);
			imageLoader.displayImage(item.getIcon(), holder.iv_icon);
			holder.tv_name.setText(item.getName());
			holder.tv_city.setText(item.getCity());
			// The counts are passed to the format strings as text, so a member count of 12 is
			// inserted as "12".
			holder.tv_member.setText(String.format(mActivity.getString(R.string.school_people), String.valueOf(item.getMember())));
			holder.tv_msg.setText(String.format(mActivity.getString(R.string.school_secret), String.valueOf(item.getMimi())));
			// A new listener is set on every bind, so a click reports the School shown now and not
			// the one the recycled row held before.
			holder.tv_follow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onFollowListener.onFollow(item);
				}
			});
			// Only the value 1 counts as followed. Any other value shows the follow text and
			// colour.
			if(item.getIsFollow() == 1){
				holder.tv_follow.setText(R.string.followed);
				holder.tv_follow.setTextColor(mActivity.getResources().getColor(R.color.hall_title_font_focus));
			}else {
				holder.tv_follow.setText(R.string.follow);
				holder.tv_follow.setTextColor(mActivity.getResources().getColor(R.color.page_filter_item_text_color));
			}
			// hide the divider under the last item of a section
			if(position  + 1== schoolParents.get(section).schools.size()){
				// Example: in a section of 3 schools, position 2 gives 2 + 1 == 3, so the divider
				// is hidden.
				convertView.findViewById(R.id.v_lastline).setVisibility(View.GONE);
			}else {
				// The divider is shown again because a recycled view may come from a last row
				// where it was hidden.
				convertView.findViewById(R.id.v_lastline).setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views so that rebinding a row skips the findViewById lookups.
	 */
	private class ItemHolder{
		public ImageView iv_icon;
		public TextView tv_name;
		public TextView tv_city;
		public TextView tv_member;
		public TextView tv_msg;
		public TextView tv_follow;
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		// Headers are recycled the same way but without a holder, so the title view is looked up
		// on every bind.
		if(convertView == null){
			LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.school_header_item, null);
		}else {
			layout = (LinearLayout) convertView;
		}
		SchoolList regParent = schoolParents.get(section);
		((TextView)layout.findViewById(R.id.tv_region_item_title)).setText(regParent.title);
		return layout;
	}
	
	/**
	 * SchoolFragment implements this and turns a tap into a follow or unfollow request.
	 */
	protected interface FollowListener{
		public void onFollow(School model);
	}

}
