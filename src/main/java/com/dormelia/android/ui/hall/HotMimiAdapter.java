/*
 * Feeds a list with two kinds of rows built from Mimi items: share rows for items whose isCommon()
 * is true, and normal rows that show content, background, author, time and love and review counts.
 * getView builds each row once per position and keeps it in convertViews, so rows only get rebuilt
 * after notifyDataSetChanged(true) clears that map. Tapping a normal row or its review count opens
 * SecretDetail, a love tap toggles the item's praise state in place, and the more button opens a
 * popup built by showPopWindow. Love, report and remove are handed to the OnMimiOperateListener
 * with codes 1, 4 and 5, together with the item, the tapped view and the position.
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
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
import java.util.HashMap;
import java.util.Map;

public class HotMimiAdapter extends BaseAdapter
{
	/**
	 * The rows shown, one per position; getItem returns these same objects, so love taps change
	 * the entries in this list.
	 */
	private ArrayList<Mimi> items;
	/**
	 * The pool a share row draws a new random item from when its refresh circle is tapped; it is
	 * not counted by getCount.
	 */
	private ArrayList<Mimi> commonItems;
	private LayoutInflater mInflater;
	private Activity mActivity;
	/**
	 * Built row views keyed by position. When a position is found here, getView returns the stored
	 * view and ignores the view the list passes in.
	 */
	private Map<Integer, View> convertViews = new HashMap<Integer, View>();
	/**
	 * The one "more" popup; showPopWindow builds a new one only while none is showing.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * Loaded once and shared by the refresh circle of every share row.
	 */
	private Animation mRefreshAnimation = null;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions shareOptions;
	private OnMimiOperateListener onOperateListener;
	
	public HotMimiAdapter(Activity activity, LayoutInflater inflater, ArrayList<Mimi> items,ArrayList<Mimi> commonItems,OnMimiOperateListener onOperateListener) 
	{
		this.items = items;
		this.commonItems = commonItems;
		this.mActivity = activity;
		this.mInflater = inflater;
		this.onOperateListener = onOperateListener;
		imageLoader = ImageLoader.getInstance();
		// Used for normal rows, with a stub image and a fallback image. shareOptions below is used for
		// share rows and has no stub.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.background_big_12)
			.showImageOnFail(R.drawable.background_big_02)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		shareOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.background_big_02)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		mRefreshAnimation = AnimationUtils.loadAnimation(activity, R.anim.refresh_circle);
	}
	
	/**
	 * Passing true drops every cached row, so the next getView rebuilds each position from the
	 * current items; with false, rows already built keep their old content even if items changed.
	 */
	public void notifyDataSetChanged(boolean isClearView)
	{
		if(isClearView)
		{
			convertViews.clear();
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated()
	{
		super.notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, so getView is never asked for a position.
		return items == null ? 0 : items.size();
	}

	@Override
	public Mimi getItem(int position)
	{
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A cached row comes back exactly as first built, including its listeners and the item
		// they captured.
		if(convertViews.containsKey(position))
		{
			convertView = convertViews.get(position);
		}else{
			final Mimi item = getItem(position);
			final ItemHolder holder = new ItemHolder();
			// With a null item nothing is built, and the view passed in is cached and returned for
			// this position as it is.
			if(item != null)
			{
				if(item.isCommon())
				{
					// Each share row keeps the item it shows in its own holder; the refresh click
					// changes only that row's item.
					holder.commonItem = item;
					convertView = mInflater.inflate(R.layout.secret_item_share, null);
					final TextView common_tv_content = convertView.findViewById(R.id.tv_item_content);
					final ImageView iv_item_bg = convertView.findViewById(R.id.iv_item_bg);
					common_tv_content.setText(holder.commonItem.getContent());
					imageLoader.displayImage(holder.commonItem.getBack_url(), iv_item_bg, shareOptions);
					convertView.findViewById(R.id.iv_circle).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							v.startAnimation(mRefreshAnimation);
							// Picks a random index from 0 to size-1, each as likely as the others. An
							// empty commonItems gives 0 and get throws.
							int randomIndex = (int) (Math.random() * commonItems.size());
							holder.commonItem = commonItems.get(randomIndex);
							common_tv_content.setText(holder.commonItem.getContent());
							imageLoader.displayImage(holder.commonItem.getBack_url(), iv_item_bg, shareOptions);
						}
					});
					
					convertView.findViewById(R.id.btn_common_self).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The share row's current content goes to SendSecret as the
							// topic_content extra, so a refreshed row sends the refreshed item.
							Intent shareIntent = new Intent(mActivity, SendSecret.class);
							shareIntent.putExtra("topic_content", holder.commonItem.getContent());
							mActivity.startActivity(shareIntent);
						}
					});
					
					convertView.findViewById(R.id.btn_common_friend).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The share text is app_name2 + content + site_url and the link is
							// share_url formatted with the item id; no image is passed for share
							// rows.
							DialogUtil.ShareCustomDialog(mActivity, new StringBuilder(mActivity.getString(R.string.app_name2)).append(holder.commonItem.getContent()).append(mActivity.getString(R.string.site_url)).toString(), "", null, String.format(mActivity.getString(R.string.share_url), holder.commonItem.getId()), new SharePlatformActionListener(mActivity));
						}
					});
				}else{
					convertView = mInflater.inflate(R.layout.secret_item, null);
					holder.fl_content = convertView.findViewById(R.id.fl_content);
					// The drawing cache of this frame is what the popup's share button later reads
					// as the share image.
					holder.fl_content.setDrawingCacheEnabled(true);
					holder.iv_item_icon = convertView.findViewById(R.id.iv_item_icon);
					holder.tv_item_from = convertView.findViewById(R.id.tv_item_from);
					holder.tv_item_time = convertView.findViewById(R.id.tv_item_time);
					holder.tv_item_content = convertView.findViewById(R.id.tv_item_content);
					holder.iv_item_bg = convertView.findViewById(R.id.iv_item_bg);
					holder.tv_item_love = convertView.findViewById(R.id.tv_item_love);
					holder.tv_item_review = convertView.findViewById(R.id.tv_item_review);
					holder.tv_item_more = convertView.findViewById(R.id.tv_item_more);
					
					
					// Rows whose background value equals "##background_big_00" get black text and
					// gray icons; all other backgrounds get white text and white icons. A praised
					// item shows the red heart in both cases.
					if(item.getBack_url().equals("##background_big_00"))
					{
						holder.tv_item_content.setTextColor(mActivity.getResources().getColor(R.color.black));
						if(item.getIspraise() == 1)
						{
							holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_red_icon, 0, 0, 0);
						}else{
							holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_gray_icon, 0, 0, 0);
						}
						holder.tv_item_love.setTextColor(mActivity.getResources().getColor(R.color.small_font));
						holder.tv_item_review.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_review_count_gray_icon, 0, 0, 0);
						holder.tv_item_review.setTextColor(mActivity.getResources().getColor(R.color.small_font));
						holder.tv_item_more.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_more_gray_icon, 0, 0, 0);
					}else{
						holder.tv_item_content.setTextColor(mActivity.getResources().getColor(R.color.white));
						if(item.getIspraise() == 1)
						{
							holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_red_icon, 0, 0, 0);
						}else{
							holder.tv_item_love.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_write_icon, 0, 0, 0);
						}
						holder.tv_item_love.setTextColor(mActivity.getResources().getColor(R.color.white));
						holder.tv_item_review.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_review_count_icon, 0, 0, 0);
						holder.tv_item_review.setTextColor(mActivity.getResources().getColor(R.color.white));
						holder.tv_item_more.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_more_icon, 0, 0, 0);
					}
					
					holder.tv_item_content.setText(item.getContent());
					holder.tv_item_love.setText(CommonUtil.showCount(item.getLove_count()));
					holder.tv_item_review.setText(CommonUtil.showCount(item.getReview_count()));
					holder.tv_item_from.setText(item.getFrom());
					holder.tv_item_time.setText(CommonUtil.formatTime(mActivity, item.getCreatetime(), true));
					// The background goes through ShowItembg with the normal options, so a stub
					// shows while it loads and background_big_02 shows if loading fails.
					CommonUtil.ShowItembg(item.getBack_url(), holder.iv_item_bg, imageLoader, options);
					CommonUtil.ShowItemIcon(item.getIcon(), holder.iv_item_icon);
					
					// position and the fl_content holder are captured here so the popup can report
					// them and read this row's drawing cache.
					holder.tv_item_more.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showPopWindow(item,v,position,holder.fl_content);
						}
					});
					
					holder.tv_item_review.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							SecretDetail.startToSecretDetail(mActivity,item,3);
						}
					});
					
					holder.tv_item_love.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Scales the heart from 30% to 140% around its own center over 700 ms,
							// speeding up as it goes.
							ScaleAnimation myAnimation_Scale = new ScaleAnimation(0.3f, 1.4f, 0.3f, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);  
							myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
							AnimationSet animationSet = new AnimationSet(true);  
							animationSet.addAnimation(myAnimation_Scale);  
							animationSet.setDuration(700);  
							v.startAnimation(animationSet);
							TextView love_tv = (TextView)v;
							// Toggles the praise state and keeps the count in step. For example,
							// count 5 unpraised becomes 6 praised, and tapping again brings it
							// back to 5 unpraised. A praised item at count 0 stays at 0 when
							// unpraised.
							if(item.getIspraise() == 0)
							{
								love_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_red_icon, 0, 0, 0);
								item.setLove_count(item.getLove_count() + 1);
								item.setIspraise(1);
							}else{
								// The unpraised icon is chosen by the same background rule used
								// when the row is built, so gray matches the light background and
								// white matches the others.
								if(item.getBack_url() != null && item.getBack_url().equals("##background_big_00"))
								{
									love_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_gray_icon, 0, 0, 0);
								}else{
									love_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secret_love_count_write_icon, 0, 0, 0);
								}
								if(item.getLove_count() > 0)
								{
									item.setLove_count(item.getLove_count() - 1);
								}
								item.setIspraise(0);
							}
							love_tv.setText(CommonUtil.showCount(item.getLove_count()));
							// Code 1 tells the listener a love toggle happened; the item already
							// holds the new state and count when it is called.
							onOperateListener.onMimiOperate(item, 1, v, position);
						}
					});
					
					convertView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							SecretDetail.startToSecretDetail(mActivity,item,3);
						}
					});
				}
			}
			convertViews.put(position, convertView);
		}
		return convertView;
	}
	
	private void showPopWindow(final Mimi mimi,final View view,final int position,final FrameLayout fl_content)
	{
		// While the popup is showing a second tap builds nothing; the popup is focusable and
		// outside touchable, and setting a background drawable lets a tap outside close it.
		if((mPopupWindow == null) || !mPopupWindow.isShowing())
		{
			View popupView =  mInflater.inflate(R.layout.mimi_operate_more, null);
			// The popup is sized at 130 by 200 dp, turned into pixels for this screen, and drops
			// below the tapped more button.
			mPopupWindow = new PopupWindow(popupView, CommonUtil.dip2px(mActivity, 130),CommonUtil.dip2px(mActivity, 200)); 
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); 
			mPopupWindow.setFocusable(true); 
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.showAsDropDown(view);
			popupView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// The share image is the rendered row content from the drawing cache; if that
					// gives null, the share_logo resource is used instead.
					Bitmap shareImage = fl_content.getDrawingCache();
					if(shareImage==null)
					{
						shareImage = BitmapFactory.decodeResource(v.getResources(), R.drawable.share_logo);
					}
					// Unlike share rows, the text here leaves out site_url, and the link is
					// share_url formatted with the item id.
					DialogUtil.ShareCustomDialog(mActivity, new StringBuilder(mActivity.getString(R.string.app_name2)).append(mimi.getContent()).toString(), "", shareImage, String.format(mActivity.getString(R.string.share_url), mimi.getId()), new SharePlatformActionListener(mActivity));
					mPopupWindow.dismiss();
				}
			});
			
			popupView.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Code 4 sends a report to the listener with the more button as the view. Each
					// popup action then dismisses the popup, so the next more tap builds a fresh
					// one.
					onOperateListener.onMimiOperate(mimi, 4, view, position);
					mPopupWindow.dismiss();
				}
			});
			popupView.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Code 5 asks the listener to remove the item; the adapter itself does not
					// change items.
					onOperateListener.onMimiOperate(mimi, 5, view, position);
					mPopupWindow.dismiss();
				}
			});
			popupView.findViewById(R.id.btn_message).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Opens a chat with the item's uid, using mode 1.
					ChatMainActivity.skipChatMain(mActivity, mimi.getUid(),1);
					mPopupWindow.dismiss();
				}
			});
		}
	}
	
	/**
	 * Holds the views of a normal row, or the item a share row shows. It is only used by that row
	 * and is not stored as a tag.
	 */
	private class ItemHolder
	{
		/**
		 * Only set on share rows, where the refresh click replaces it; the share buttons read
		 * whatever it holds when tapped.
		 */
		private Mimi commonItem;
		public FrameLayout fl_content;
		public ImageView iv_item_icon,iv_item_bg;
		public TextView tv_item_from,tv_item_time,tv_item_content,tv_item_love,tv_item_review,tv_item_more;
	}
	
	/**
	 * Gets love, report and remove actions as numeric codes (1, 4, 5) with the item, the view that
	 * was tapped and the row position.
	 */
	protected interface OnMimiOperateListener
	{
		public void onMimiOperate(Mimi mimi,int operateType,View view,int position);
	}
}
