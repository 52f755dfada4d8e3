/*
 * Lays the notices out two to a row. getCount gives the number of rows, and getView reads notice
 * indexes 2×row and 2×row+1, so getItem works on notice indexes, not row indexes. The items list
 * belongs to NoticeActivity and is shared by reference. An unread notice shows an empty overlay
 * and a read one a translucent overlay. Tapping a cell's icon opens SecretDetail with a Mimi built
 * from the notice; on the first tap of an unread notice it also marks the notice read in memory,
 * on screen and through MessageWorker.
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.been.Notice;
import com.dormelia.android.database.MessageWorker;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

public class NoticeAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<Notice> items;
	private PopupWindow mPopupWindow;
	private Activity mActivity;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	
	public NoticeAdapter(Activity mActivity, LayoutInflater mInflater, ArrayList<Notice> items) {
		this.items = items;
		this.mActivity = mActivity;
		this.mInflater = mInflater;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}

	/**
	 * Rounds the notice count up to whole rows: 5 notices give 5/2 + 5%2 = 2 + 1 = 3 rows.
	 */
	@Override
	public int getCount() {
		// two notices per row
		return  items == null ? 0 : items.size()/2 + items.size()%2;
	}

	@Override
	public Notice getItem(int position) {
		// Returns null past the end, which the last row relies on: with 5 notices, row 2 asks for
		// indexes 4 and 5, and 5 gives null, so the right cell is hidden.
		return  items == null ? null : (items.size() > position ? items.get(position) : null);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final ItemHolder holder = new ItemHolder();
		// A new row is inflated on every call and convertView is not reused, so each holder and
		// its click listeners belong to one freshly built row.
		convertView = mInflater.inflate(R.layout.notice_main_item, null);
		holder.rl_layout1 = convertView.findViewById(R.id.rl_layout1);
		holder.rl_layout2 = convertView.findViewById(R.id.rl_layout2);
		holder.iv_bg1 = convertView.findViewById(R.id.iv_bg1);
		holder.iv_bg2 = convertView.findViewById(R.id.iv_bg2);
		holder.iv_item_icon1 = convertView.findViewById(R.id.iv_item_icon1);
		holder.iv_item_icon2 = convertView.findViewById(R.id.iv_item_icon2);
		holder.tv_item_content1 = convertView.findViewById(R.id.tv_item_content1);
		holder.tv_item_content2 = convertView.findViewById(R.id.tv_item_content2);
		final Notice item1 = getItem(position * 2); 
		final Notice item2 = getItem(position * 2 + 1);
		if (item1 != null) {
			// The ##background_big_00 background gets black text; every other background gets
			// white text.
			if(item1.getBg().equals("##background_big_00")){
				holder.tv_item_content1.setTextColor(mActivity.getResources().getColor(R.color.black));
			}else{
				holder.tv_item_content1.setTextColor(mActivity.getResources().getColor(R.color.white));
			}
			CommonUtil.ShowItembg(item1.getBg(), holder.iv_item_icon1, imageLoader, options);
			holder.tv_item_content1.setText(item1.getContent());
			holder.rl_layout1.setVisibility(View.VISIBLE);
			holder.iv_bg1.setVisibility(View.VISIBLE);
			if(item1.isNew()){
				holder.iv_bg1.setImageBitmap(null);
			} else {
				holder.iv_bg1.setImageResource(R.drawable.translucent);
			}
			holder.iv_item_icon1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Mimi mimi = new Mimi();
					// Long.parseLong throws NumberFormatException if the notice id is not a whole
					// number.
					mimi.setId(Long.parseLong(item1.getId()));
					mimi.setContent(item1.getContent());
					mimi.setBack_url(item1.getBg());
					SecretDetail.startToSecretDetail(mActivity, mimi, 4);
					// The item, the overlay and the stored status for this uid all turn read, so a
					// rebuilt row keeps the overlay and a second tap writes nothing.
					if(item1.isNew()){
						item1.setNew(false);
						holder.iv_bg1.setImageResource(R.drawable.translucent);
						MessageWorker db = new MessageWorker(mActivity);
						db.onModifyStatus(Common.getInstance().getUid(mActivity), item1.getId());
						db.onClose();
					}
				}
			});
		} else {
			// INVISIBLE keeps the cell's space so the row layout does not shift, while GONE takes
			// the overlay out of the layout.
			holder.rl_layout1.setVisibility(View.INVISIBLE);
			holder.iv_bg1.setVisibility(View.GONE);
		}
		if (item2 != null) {
			if(item2.getBg().equals("##background_big_00")){
				holder.tv_item_content2.setTextColor(mActivity.getResources().getColor(R.color.black));
			}else{
				holder.tv_item_content2.setTextColor(mActivity.getResources().getColor(R.color.white));
			}
			CommonUtil.ShowItembg(item2.getBg(), holder.iv_item_icon2, imageLoader, options);
			holder.tv_item_content2.setText(item2.getContent());
			holder.rl_layout2.setVisibility(View.VISIBLE);
			if(item2.isNew()){
				holder.iv_bg2.setImageBitmap(null);
			} else {
				holder.iv_bg2.setImageResource(R.drawable.translucent);
			}
			// Works like the left cell's listener, but for the right cell's notice, overlay and
			// stored status.
			holder.iv_item_icon2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Mimi mimi = new Mimi();
					mimi.setId(Long.parseLong(item2.getId()));
					mimi.setContent(item2.getContent());
					mimi.setBack_url(item2.getBg());
					SecretDetail.startToSecretDetail(mActivity, mimi, 4);
					if(item2.isNew()){
						item2.setNew(false);
						holder.iv_bg2.setImageResource(R.drawable.translucent);
						MessageWorker db = new MessageWorker(mActivity);
						db.onModifyStatus(Common.getInstance().getUid(mActivity), item2.getId());
						db.onClose();
					}
				}
			});
		} else {
			// With an odd notice count, the last row's right cell ends up here: left empty but
			// still taking its space.
			holder.rl_layout2.setVisibility(View.INVISIBLE);
			holder.iv_bg2.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Holds the views of one row; each field has a left (1) and a right (2) copy for the two
	 * cells.
	 */
	private class ItemHolder{
		public RelativeLayout rl_layout1;
		public RelativeLayout rl_layout2;
		public TextView tv_item_content1;
		public TextView tv_item_content2;
		public ImageView iv_item_icon1;
		public ImageView iv_item_icon2;
		public ImageView iv_bg1;
		public ImageView iv_bg2;
	}
}
