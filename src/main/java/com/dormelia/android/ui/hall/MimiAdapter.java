/*
 * Binds a list of Mimi posts to card rows and passes love, report and remove actions to an
 * OnMimiOperateListener as operate codes 1, 4 and 5. getView builds a row once per position: it
 * fills text, colours and images, attaches click handlers bound to the item at that moment, and
 * stores the row in convertViews. Later calls for the same position return that stored row
 * unchanged until notifyDataSetChanged(true) clears the map or the row is evicted. The love button
 * updates the item and its label locally before telling the listener. The more button opens a
 * popup for share, report, remove and private message.
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dormelia.android.R;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.ui.chat.ChatMainActivity;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.SharePlatformActionListener;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MimiAdapter extends BaseAdapter {

	/**
	 * Held by reference, so the caller's later edits to this list change what getCount and getItem
	 * return.
	 */
	private ArrayList<Mimi> items;
	private LayoutInflater mInflater;
	private Activity mActivity;
	/**
	 * Views are cached by position, so any change to the list must call
	 * notifyDataSetChanged(true); otherwise a position keeps showing its old item. Only the
	 * MAX_ROWS rows asked for last are kept, a few screens of cards; an older row is let go and
	 * built again from its item when the list shows it again.
	 */
	private Map<Integer, View> convertViews = new LinkedHashMap<Integer, View>(16, 0.75f, true) {
		// With access order true, each get and put moves an entry to the end, so the eldest is the
		// row asked for least recently. Putting an 11th row drops that one.
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, View> eldest) {
			return size() > MAX_ROWS;
		}
	};
	private static final int MAX_ROWS = 10;
	private PopupWindow mPopupWindow;
	private OnMimiOperateListener onOperateListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Passed unchanged to SecretDetail.startToSecretDetail from both the review button and the row
	 * click.
	 */
	private int fromType;

	public MimiAdapter(Activity mActivity, LayoutInflater mInflater,
			ArrayList<Mimi> items, OnMimiOperateListener onOperateListener,
			int fromType) {
		this.items = items;
		this.mActivity = mActivity;
		this.mInflater = mInflater;
		this.onOperateListener = onOperateListener;
		this.fromType = fromType;
		imageLoader = ImageLoader.getInstance();
		// Used for the card background: a stub image shows while loading and another on failure,
		// with memory and disc caching and a 300 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.background_big_12)
				.showImageOnFail(R.drawable.background_big_02)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * @param clearCache
	 *            是否清除缓存
	 */
	public void notifyDataSetChanged(boolean clearCache) {
		// With false, stored rows stay, so existing positions keep their old content and click
		// handlers.
		if (clearCache) {
			convertViews.clear();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Mimi getItem(int position) {
		// A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * The holder is used only while a row is built and is never attached to the view as a tag,
	 * because stored rows are looked up by position instead.
	 */
	private class ItemHolder {
		public FrameLayout fl_content;
		public ImageView iv_item_icon;
		public TextView tv_item_from;
		public TextView tv_item_time;
		public TextView tv_item_content;
		public ImageView iv_item_bg;
		public TextView tv_item_review;
		public TextView tv_item_love;
		public TextView tv_item_more;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		// The recycled convertView is ignored; a row comes either from the map or from a fresh
		// inflation.
		View view = null;
		if (convertViews.containsKey(position)) {
			view = convertViews.get(position);
		} else {
			view = mInflater.inflate(R.layout.secret_item, null);
			final ItemHolder holder = new ItemHolder();
			holder.fl_content = view.findViewById(R.id.fl_content);
			// Drawing cache is enabled so the share button can take a bitmap of this card.
			holder.fl_content.setDrawingCacheEnabled(true);
			holder.iv_item_icon = view.findViewById(R.id.iv_item_icon);
			holder.tv_item_from = view.findViewById(R.id.tv_item_from);
			holder.tv_item_time = view.findViewById(R.id.tv_item_time);
			holder.tv_item_content = view.findViewById(R.id.tv_item_content);
			holder.iv_item_bg = view.findViewById(R.id.iv_item_bg);
			holder.tv_item_love = view.findViewById(R.id.tv_item_love);
			holder.tv_item_review = view.findViewById(R.id.tv_item_review);
			holder.tv_item_more = view.findViewById(R.id.tv_item_more);

			// The item and position are captured now, so this row's handlers keep acting on them
			// even if the list later shifts under a stored row.
			final Mimi item = getItem(position);

			if (item != null) {
				// Only an exact match of this background value gives dark text and gray icons. Any
				// other value, including null, gives white text and white icons, and a praised
				// post shows the red heart in both cases.
				if ("##background_big_00".equals(item.getBack_url())) {
					holder.tv_item_content.setTextColor(mActivity.getResources().getColor(R.color.black));
					if (item.getIspraise() == 1) {
						holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.secret_love_count_red_icon, 0, 0, 0);
					} else {
						holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.secret_love_count_gray_icon, 0, 0, 0);
					}
					holder.tv_item_love.setTextColor(mActivity.getResources()
							.getColor(R.color.small_font));
					
					holder.tv_item_review.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_review_count_gray_icon, 0, 0,
							0);
					holder.tv_item_review.setTextColor(mActivity.getResources().getColor(
							R.color.small_font));
					
					holder.tv_item_more.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_more_gray_icon, 0, 0, 0);
				} else {
					holder.tv_item_content.setTextColor(mActivity.getResources().getColor(R.color.white));
					if (item.getIspraise() == 1) {
						holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.secret_love_count_red_icon, 0, 0, 0);
					} else {
						holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.secret_love_count_write_icon, 0, 0, 0);
					}
					holder.tv_item_love.setTextColor(mActivity.getResources().getColor(R.color.white));
					
					holder.tv_item_review.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_review_count_icon, 0, 0, 0);
					holder.tv_item_review.setTextColor(mActivity.getResources().getColor(R.color.white));
					
					holder.tv_item_more.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_more_icon, 0, 0, 0);
				}
				holder.tv_item_content.setText(item.getContent());
				holder.tv_item_love.setText(CommonUtil.showCount(item.getLove_count()));
				holder.tv_item_review.setText(CommonUtil.showCount(item.getReview_count()));

				holder.tv_item_from.setText(item.getFrom());
				holder.tv_item_time.setText(CommonUtil.formatTime(mActivity, item.getCreatetime(), true));
				CommonUtil.ShowItembg(item.getBack_url(), holder.iv_item_bg, imageLoader, options);
				CommonUtil.ShowItemIcon(item.getIcon(), holder.iv_item_icon);

				holder.tv_item_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPopWindow(item, v, position, holder.fl_content);
					}
				});

				holder.tv_item_review.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SecretDetail.startToSecretDetail(mActivity, item, fromType);
					}
				});

				holder.tv_item_love.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Scales the button from 0.3 to 1.4 times its size around its centre,
						// accelerating over 700 ms.
						ScaleAnimation myAnimation_Scale = new ScaleAnimation(
								0.3f, 1.4f, 0.3f, 1.4f, Animation.RELATIVE_TO_SELF,
								0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						myAnimation_Scale
								.setInterpolator(new AccelerateInterpolator());
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.addAnimation(myAnimation_Scale);
						animationSet.setDuration(700);
						v.startAnimation(animationSet);
						TextView tv = (TextView) v;
						// The praise state toggles locally. For example, count 5 and unpraised
						// becomes 6 and praised, and a second tap gives 5 and unpraised again.
						if (item.getIspraise() == 0) {
							tv.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.secret_love_count_red_icon, 0, 0,
									0);
							item.setLove_count(item.getLove_count() + 1);
							item.setIspraise(1);
						} else {
							// Restores the unpraised icon that matches the background chosen when
							// the row was built.
							if (item.getBack_url() != null
									&& item.getBack_url().equals("##background_big_00")) {
								tv.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.secret_love_count_gray_icon, 0,
										0, 0);
							} else {
								tv.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.secret_love_count_write_icon, 0,
										0, 0);
							}
							// The count never goes below zero, so a count of 0 stays 0 when
							// unpraising.
							if (item.getLove_count() > 0) {
								item.setLove_count(item.getLove_count() - 1);
							}
							item.setIspraise(0);
						}
						tv.setText(CommonUtil.showCount(item.getLove_count()));

						// Code 1 is sent for both praising and unpraising, and the listener
						// receives the item already updated.
						onOperateListener.onMimiOperate(
								item,
								1,
								v, position);
					}
				});
			}
			// The whole row opens the detail screen; this handler is set even when the item is
			// null.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SecretDetail.startToSecretDetail(mActivity, item, fromType);
				}
			});

			// Stored under its position, so later getView calls for this position skip the build
			// above.
			convertViews.put(position, view);
		}
		return view;
	}

	/**
	 * 小秘密的更多操作弹窗（分享、举报、删除、私信）
	 */
	private void showPopWindow(final Mimi mimi, final View view, final int position, final FrameLayout flContent) {
		// A new popup is built only when none is showing, so a tap while one is open does nothing
		// here.
		if (mPopupWindow == null || !mPopupWindow.isShowing()) {
			View popupView = mInflater.inflate(R.layout.mimi_operate_more, null);
			// Sized 130 by 200 via CommonUtil.dip2px and anchored below the more button.
			mPopupWindow = new PopupWindow(popupView,
					CommonUtil.dip2px(mActivity, 130),
					CommonUtil.dip2px(mActivity, 200));
			// 设置允许在外点击消失
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.showAsDropDown(view);

			popupView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shares a bitmap of the card taken from its drawing cache, or the share_logo
					// drawable when the cache returns null.
					Bitmap shareImage = flContent.getDrawingCache();
					if (shareImage == null) {
						shareImage = BitmapFactory.decodeResource(v.getResources(), R.drawable.share_logo);
					}
					// The share text is app_name2 followed by the post content, and the link is
					// the share_url format filled with the post id.
					DialogUtil.ShareCustomDialog(mActivity,
							mActivity.getString(R.string.app_name2)
									+ mimi.getContent(), "", shareImage, 
									String.format(mActivity.getString(R.string.share_url), mimi.getId()),
									new SharePlatformActionListener(mActivity));
					mPopupWindow.dismiss();
				}
			});
			popupView.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Report is code 4 and remove is code 5; the listener gets the more
							// button and the position captured when the row was built.
							onOperateListener.onMimiOperate(mimi, 4, view, position);
							mPopupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onOperateListener.onMimiOperate(mimi, 5, view, position);
							mPopupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.btn_message).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Opens the chat screen for the author's uid, passing 1 as its second
							// argument.
							ChatMainActivity.skipChatMain(mActivity, mimi.getUid(), 1);
							mPopupWindow.dismiss();
						}
					});
		}
	}

	protected interface OnMimiOperateListener {
		/**
		 * 小秘密操作（喜欢、举报、删除）
		 * 
		 * @param mimi
		 * @param operate
		 * @param view
		 * @param position
		 */
		public void onMimiOperate(Mimi mimi, int operate, View view, int position);
	}
}
