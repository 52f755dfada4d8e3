package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormelia.android.R;
import com.dormelia.android.been.Topic;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Topic rows of TopicView; a tap opens the topic's secrets. Rows are kept per position as in
 * MimiAdapter, so a change to the list needs notifyDataSetChanged(true).
 */
public class TopicAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private ArrayList<Topic> items;
	/**
	 * Rows are kept by position, and the convertView argument is never used. A position shows the
	 * row first built for it until notifyDataSetChanged(true) clears this map.
	 */
	private Map<Integer, View> convertViews = new HashMap<Integer, View>();
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public TopicAdapter(Activity mActivity, LayoutInflater mInflater, ArrayList<Topic> items) {
		this.mActivity = mActivity;
		this.mInflater = mInflater;
		this.items = items;
		imageLoader = ImageLoader.getInstance();
		// Stub and failure images are local template drawables, shown while a URL loads or when it
		// fails.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.background_big_12)
				.showImageOnFail(R.drawable.background_big_02)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	/**
	 * @param clearCache
	 *            drops the kept rows so every position is built again
	 */
	public void notifyDataSetChanged(boolean clearCache) {
		if (clearCache) {
			convertViews.clear();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are not called for it.
		return items == null ? 0 : items.size();
	}

	@Override
	public Topic getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertViews.get(position);
		if (view == null) {
			// Inflated without a parent because the row is kept in convertViews rather than
			// recycled.
			view = mInflater.inflate(R.layout.hall_topic_item, null);
			// final so the click listener opens the topic of this row.
			final Topic item = getItem(position);
			CommonUtil.ShowItembg(item.getIcon(), (ImageView) view.findViewById(R.id.iv_icon),
					imageLoader, options);
			((TextView) view.findViewById(R.id.tv_content)).setText("#" + item.getContent() + "#");
			((TextView) view.findViewById(R.id.tv_time)).setText(
					CommonUtil.formatTime(mActivity, item.getTime(), true));
			((TextView) view.findViewById(R.id.tv_tips)).setText(String.format(
					mActivity.getString(R.string.school_secret), String.valueOf(item.getNumber())));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TopicSecretListActivity.startToTopicScretList(mActivity, item);
				}
			});
			convertViews.put(position, view);
		}
		return view;
	}
}
