/*
 * Binds reviews to rows, one review per row, and reuses row views through an ItemHolder kept in
 * each view's tag. Each row shows the reviewer icon, the review text coloured by the owner flag, a
 * line joining building, time and like count, and a red or grey like icon. Taps on the icon or the
 * like button are only passed on to the IconOnClickListener given to the constructor; the adapter
 * changes no data itself.
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelia.android.R;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.been.Review;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

public class SecretDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Review> reviews;
	private IconOnClickListener iconOnListener;
	private Activity mActivity;
	private Mimi mMimi;
	
	public SecretDetailAdapter(Activity mActivity, Mimi item, ArrayList<Review> reviews, LayoutInflater mInflater, IconOnClickListener onClickListener) {
		this.mActivity = mActivity;
		this.mMimi = item;
		this.reviews = reviews;
		this.mInflater = mInflater;
		this.iconOnListener = onClickListener;
	}

	@Override
	public int getCount() {
		return  reviews == null ? 0 : reviews.size();
	}

	@Override
	public Review getItem(int index) {
		// Assumes index is below getCount; a larger index makes ArrayList.get throw.
		return reviews == null ? null : reviews.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ItemHolder holder;
		// A recycled row already carries its holder in the tag, so views are looked up only when a
		// row is first inflated.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.secret_review_item, null);
			holder = new ItemHolder();
			holder.iv_item_icon = convertView.findViewById(R.id.iv_item_icon);
			holder.tv_content = convertView.findViewById(R.id.tv_content);
			holder.tv_build = convertView.findViewById(R.id.tv_build);
			holder.iv_love = convertView.findViewById(R.id.iv_love);
			convertView.setTag(holder);
		}
		else{
			holder = (ItemHolder) convertView.getTag();
		}
		// Kept final so the like listener can pass the row view to the callback.
		final View rowView = convertView;
		final Review item = getItem(position);
		if (item != null) {
			CommonUtil.ShowItemIcon(item.getIcon(), holder.iv_item_icon);
			if(item.isOwner()){
				holder.tv_content.setTextColor(mActivity.getResources().getColor(R.color.hall_title_font_focus));
			}else{
				holder.tv_content.setTextColor(mActivity.getResources().getColor(R.color.hall_title_font));
			}
			holder.tv_content.setText(item.getContent());
			// Example: building 3 gives '3' + the building label + '·' + the formatted time; a
			// like count of 5 then adds '·5', while a count of 0 or less adds '· 0' with a space.
			String building = item.getBuilding() + mActivity.getResources().getString(R.string.building) + "·" + CommonUtil.formatTime(mActivity, item.getCreateTime(), false);
			if(item.isIslove()){
				holder.iv_love.setImageResource(R.drawable.ic_comment_like_red_big);
			}else{
				holder.iv_love.setImageResource(R.drawable.ic_comment_like_gray_big);
			}
			if(item.getLove() > 0){
				building += ( "·" + item.getLove());
			}else{
				building += ( "· 0");
			}
			holder.tv_build.setText(building);
			// Type 1 passes the building label with no row or review; type 2 below passes an empty
			// label, the row view and the review. Taps do nothing when no listener was given.
			holder.iv_item_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String building = item.getBuilding() + mActivity.getResources().getString(R.string.building);
					if(iconOnListener != null)
						iconOnListener.iconOnclick(1, building, null, null);
				}
			});
			holder.iv_love.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(iconOnListener != null)
						iconOnListener.iconOnclick(2, "", rowView, item);
				}
			});
		}
		return convertView;
	}

	protected interface IconOnClickListener {
		void iconOnclick(int type, String building, View rowView, Review item);
	}
	
	private class ItemHolder{
		public ImageView iv_item_icon;
		public ImageView iv_love;
		public TextView tv_content;
		public TextView tv_build;
	}
}
