/*
 * Shows one secret and its reviews in a list whose header holds the secret's text, background,
 * like count and review count. Users can post, like, report or remove reviews, and can like,
 * share, report or remove the secret itself. The secret's fields arrive as intent extras packed by
 * startToSecretDetail and are drawn by refreshUI; each successful review load then swaps in the
 * server's copy. Every network call returns a flag that is kept in a field; onHttpSuccess matches
 * a reply's flag against those fields and posts a message to mHandler, which parses the JSON and
 * updates the list or header. Like counts change locally at tap time, before any reply arrives.
 */
package com.dormelia.android.ui.hall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.been.Review;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.chat.ChatMainActivity;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.SharePlatformActionListener;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's IconOnClickListener so that taps on a review row's icons come back to
 * iconOnclick.
 */
public class SecretDetail extends BaseActivity implements AbsListView.OnScrollListener, View.OnClickListener,
		SecretDetailAdapter.IconOnClickListener {
	
	/**
	 * Intent extra keys written by startToSecretDetail and read in onCreate, so both sides must
	 * use the same keys. FROM_TYPE is separate from SECRET_FROMTYPE: the first is passed on to the
	 * review-list request, and the second becomes mimi's fromtype, which decides whether reviews
	 * can be posted.
	 */
	public static String FROM_TYPE = "from_type";
	public static String SECRET_ID = "id";
	public static String SECRET_UID = "uid";
	public static String SECRET_ICON = "icon";
	public static String SECRET_CONTENT = "content";
	public static String SECRET_BACK = "back";
	public static String SECRET_LOVE = "love";
	public static String SECRET_ISLOVE = "islove";
	public static String SECRET_REVIEW = "review";
	public static String SECRET_FROMTYPE = "type";
	public static String SECRET_NAME = "name";
	public static String SECRET_TIME = "time";
	private Mimi mimi;
	private EditText et_review;
	private FrameLayout rl_content;
	private ListView listview;
	private SecretDetailAdapter adapter;
	private View headView;
	private ImageView head_bg;
	private TextView tv_item_content, tv_from, tv_item_love, tv_item_review,
			tv_item_more;
	private LinearLayout ll_loading, ll_tips;
	private TextView btn_send, tv_show_error;
	private Dialog dialog;
	/**
	 * Request ids returned by HttpRequest for the last review post and the last review-list load;
	 * onHttpSuccess compares replies against them, and both start at 0 before any request.
	 */
	private long send_flag = 0, review_flag = 0;
	/**
	 * Message codes carried from onHttpSuccess to mHandler.
	 */
	private final int SEND_SUCCESS = 1001, LOAD_SUCCESS = 2001;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Set once the header background has been requested, so refreshUI loads the image only once.
	 */
	private boolean backgroundLoaded;
	private PopupWindow mPopupWindow;

	/**
	 * Each of these flags is shared by the secret's action and the review action of the same kind,
	 * so a newer request replaces the stored id and only its reply is routed.
	 */
	private long operate_love_flag = 0, operate_remove_flag = 0,
			operate_report_flag = 0;
	private final int LOVE_SUCCESS = 3001, REPORT_SUCCESS = 3002,
			REMOVE_SUCCESS = 3003;
	private ArrayList<Review> reviews;
	/**
	 * Page number of the last loadReview call; LOAD_SUCCESS reads it to decide whether to replace
	 * the list or append to it.
	 */
	private int pageno;
	private int visibleLastIndex = 0;

	/**
	 * Taken from the FROM_TYPE extra and sent unchanged with each review-list request.
	 */
	private int from_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret_detail);
		// Missing long and int extras default to 0 and missing strings to null, so a secret opened
		// without SECRET_FROMTYPE gets fromtype 0, which disables posting reviews.
		mimi = new Mimi();
		mimi.setId(getIntent().getLongExtra(SECRET_ID, 0));
		mimi.setUid(getIntent().getStringExtra(SECRET_UID));
		mimi.setIcon(getIntent().getStringExtra(SECRET_ICON));
		mimi.setContent(getIntent().getStringExtra(SECRET_CONTENT));
		mimi.setBack_url(getIntent().getStringExtra(SECRET_BACK));
		mimi.setLove_count(getIntent().getLongExtra(SECRET_LOVE, 0));
		mimi.setIspraise(getIntent().getIntExtra(SECRET_ISLOVE, 0));
		mimi.setReview_count(getIntent().getLongExtra(SECRET_REVIEW, 0));
		mimi.setFromtype(getIntent().getIntExtra(SECRET_FROMTYPE, 0));
		mimi.setFrom(getIntent().getStringExtra(SECRET_NAME));
		mimi.setCreatetime(getIntent().getLongExtra(SECRET_TIME, 0));
		from_type = getIntent().getIntExtra(FROM_TYPE, 0);
		imageLoader = ImageLoader.getInstance();
		// Shows a stub image while the background loads and a fallback image if it fails, caches
		// in memory and on disk, and fades the image in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.background_big_12)
				.showImageOnFail(R.drawable.background_big_02)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// These must run in this order: setListener and init use the views that findViewById
		// stores, and init's refreshUI writes into the header views.
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		((ImageView) this.findViewById(R.id.title_more))
				.setImageResource(R.drawable.ic_menu_start_conversation);
		this.findViewById(R.id.title_more).setVisibility(View.VISIBLE);
		this.findViewById(R.id.title_more).setOnClickListener(this);

		listview = findViewById(R.id.listview);

		headView = mInflater.inflate(R.layout.secret_detail_head, null);
		rl_content = headView.findViewById(R.id.rl_content);
		// The drawing cache lets the share button take the header content as a bitmap.
		rl_content.setDrawingCacheEnabled(true);
		ll_tips = headView.findViewById(R.id.ll_tips);
		ll_loading = headView.findViewById(R.id.ll_loading);
		tv_show_error = headView.findViewById(R.id.tv_show_error);
		head_bg = headView.findViewById(R.id.iv_item_bg);
		tv_item_content = headView
				.findViewById(R.id.tv_item_content);
		tv_from = headView.findViewById(R.id.tv_from);
		tv_item_love = headView.findViewById(R.id.tv_item_love);
		tv_item_review = headView.findViewById(R.id.tv_item_review);
		tv_item_more = headView.findViewById(R.id.tv_item_more);
		btn_send = findViewById(R.id.btn_send);
		et_review = findViewById(R.id.et_review);
		// Stays disabled until the text watcher sees at least one character.
		btn_send.setEnabled(false);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.app_name);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		tv_item_more.setOnClickListener(this);
		tv_item_love.setOnClickListener(this);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Position 0 is the header view added in init, so list positions are shifted by
				// one; index - 1 maps a tapped row back to its entry in reviews.
				if (index > 0) {
					Review review = reviews.get(index - 1);
					showReviewOperate(view, review, index);
				}
			}
		});
		// Any character enables sending, even whitespace; onClick trims the text and ignores it
		// when empty.
		et_review.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					btn_send.setEnabled(true);
				} else {
					btn_send.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void init() {
		reviews = new ArrayList<Review>();
		listview.setDivider(null);
		listview.setCacheColorHint(getResources().getColor(
				R.color.transparent));
		// The header is added before setAdapter, which older ListView versions require, and it
		// becomes position 0 in the list.
		listview.addHeaderView(headView);

		// The adapter holds this same reviews list, so changes to reviews appear after a notify
		// call.
		adapter = new SecretDetailAdapter(mActivity, mimi, reviews,
				mInflater, SecretDetail.this);
		listview.setAdapter(adapter);
		refreshUI();
		loadReview(1);
	}

	private void refreshUI() {
		// A fromtype of 0 turns the review box into a disabled hint; onClick applies the same
		// check before sending.
		if (mimi.getFromtype() != 0) {
			et_review.setEnabled(true);
			et_review.setHint(getString(R.string.publish_review_hint));
		} else {
			et_review.setEnabled(false);
			et_review.setHint(getString(R.string.publish_review_no_send_hint));
		}
		// The "##background_big_00" background gets black text and gray icons; every other
		// background, null included, gets white text and icons.
		if (mimi.getBack_url() != null
				&& mimi.getBack_url().equals("##background_big_00")) {
			tv_item_content.setTextColor(mActivity.getResources().getColor(
					R.color.black));
			tv_item_love
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_love_count_gray_icon, 0, 0, 0);
			tv_item_love.setTextColor(mActivity.getResources().getColor(
					R.color.small_font));
			tv_item_review
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_review_count_gray_icon, 0, 0, 0);
			tv_item_review.setTextColor(mActivity.getResources().getColor(
					R.color.small_font));
			tv_item_more.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.secret_more_gray_icon, 0, 0, 0);
			tv_from.setTextColor(mActivity.getResources().getColor(
					R.color.small_font));
		} else {
			tv_item_content.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			tv_item_love
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_love_count_write_icon, 0, 0, 0);
			tv_item_love.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			tv_item_review.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.secret_review_count_icon, 0, 0, 0);
			tv_item_review.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			tv_item_more.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.secret_more_icon, 0, 0, 0);
			tv_from.setTextColor(mActivity.getResources().getColor(R.color.white));
		}
		// When the secret is already liked, the red heart replaces whichever love icon the theme
		// branch set.
		if (mimi.getIspraise() == 1) {
			tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.secret_love_count_red_icon, 0, 0, 0);
		}

		// The background image is loaded only on the first call with a non-empty URL. Later calls
		// to refreshUI, made after every reload, leave head_bg as it is.
		if (!CommonUtil.isNull(mimi.getBack_url()) && !backgroundLoaded) {
			backgroundLoaded = true;
			CommonUtil.ShowItembg(mimi.getBack_url(), head_bg, imageLoader,
					options);
		}

		tv_item_content.setText(mimi.getContent());
		tv_item_love.setText(CommonUtil.showCount(mimi.getLove_count()));
		tv_item_review.setText(CommonUtil.showCount(mimi.getReview_count()));
		tv_from.setText(mimi.getFrom());
	}

	private void showReviewOperate(final View view, final Review review,
			final int index) {
		// Builds a list dialog with two or three actions; the dialog's "which" index maps to love,
		// report and remove in that order.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String love = getString(R.string.review_operate_title_love);
		if (review.isIslove()) {
			love = getString(R.string.review_operate_title_love_cancel);
		}
		CharSequence[] items = null;
		// Only when isOnes is true does the list include the remove item, so which == 2 can be
		// chosen only for those reviews.
		if (review.isOnes()) {
			items = new String[] { love,
					getString(R.string.review_operate_title_report),
					getString(R.string.review_operate_title_remove) };
		} else {
			items = new String[] { love,
					getString(R.string.review_operate_title_report) };
		}
		builder.setTitle(R.string.review_operate_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The review is removed from the list right away, before the server replies; index
				// - 1 undoes the header offset. For example, a tap on list position 3 removes
				// reviews[2].
				if (which == 2) {
					operate_remove_flag = HttpRequest.remove(mActivity,
							Common.getInstance().getUid(mActivity),
							2, review.getId());
					reviews.remove(index - 1);
					// When the last review has been removed, the header tip area shows the
					// empty-review message again.
					adapter.notifyDataSetInvalidated();
					if (reviews.size() == 0) {
						ll_tips.setVisibility(View.VISIBLE);
						tv_show_error.setVisibility(View.VISIBLE);
						tv_show_error
								.setText(R.string.secret_detail_review_empty);
					}
				} else if (which == 1) {
					// Report and remove pass 2 with a review's id, while the popup's versions pass
					// 1 with the secret's id.
					operate_report_flag = HttpRequest.report(mActivity,
							Common.getInstance().getUid(mActivity),
							2, review.getId());
				} else {
					loveReview(view, review);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Page 1 shows the tip area in the header; the reply is handled under LOAD_SUCCESS, where
	 * ll_loading is hidden.
	 */
	private void loadReview(int pageno) {
		this.pageno = pageno;
		if (pageno == 1) {
			ll_tips.setVisibility(View.VISIBLE);
		}
		review_flag = HttpRequest.reviewlist(mActivity,
				Common.getInstance().getUid(mActivity), mimi.getId(),
				from_type, pageno);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void postReview(String content) {
		// The progress dialog stays open until the SEND_SUCCESS handler dismisses it.
		dialog = DialogUtil.showProgressDialog(mActivity, "",
				getString(R.string.submitting), null);
		send_flag = HttpRequest.review(mActivity,
				Common.getInstance().getUid(mActivity), mimi.getId(),
				Common.getInstance().getSid(mActivity), content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			// Trimming means whitespace-only input returns without sending, even though the button
			// is enabled.
			String content = et_review.getText().toString().trim();
			if (content.length() < 1) {
				return;
			}
			if (mimi.getFromtype() == 0) {
				CommonUtil.showSuperToast(mActivity,
						mActivity.getString(R.string.can_review_info),
						Toast.LENGTH_LONG);
				return;
			}
			postReview(content);
			break;
		case R.id.title_more:
			// A secret opened without its author (from a notice) learns the uid from the first
			// review load; until then there is no one to chat with.
			if (mimi.getUid() != null) {
				ChatMainActivity.skipChatMain(mActivity, mimi.getUid(),
						1);
			}
			break;
		case R.id.title_back:
			CommonUtil.hideInputMethod(mActivity, v);
			finish();
			break;
		case R.id.tv_item_love:
			// Scales the heart from 0.3 to 1.4 times its size around its center over 700 ms.
			ScaleAnimation myAnimation_Scale = new ScaleAnimation(0.3f, 1.4f,
					0.3f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(myAnimation_Scale);
			animationSet.setDuration(700);
			v.startAnimation(animationSet);

			// The praise request is sent first with 1 and the secret's id; the local state below
			// is toggled without waiting for the reply.
			operate_love_flag = HttpRequest.praise(mActivity, Common
					.getInstance().getUid(mActivity), 1,
					mimi.getId());
			// For example, a count of 5 that is not liked becomes 6 and liked; a second tap
			// returns it to 5 and not liked. The guard keeps the count from going below 0.
			if (mimi.getIspraise() == 0) {
				tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.secret_love_count_red_icon, 0, 0, 0);
				mimi.setLove_count(mimi.getLove_count() + 1);
				mimi.setIspraise(1);
			} else {
				// The unliked icon has to match the background: "##background_big_00" uses the
				// gray set, as in refreshUI, and every other background uses the white set.
				if (mimi.getBack_url() != null
						&& mimi.getBack_url().equals("##background_big_00")) {
					tv_item_love
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.secret_love_count_gray_icon, 0,
									0, 0);
				} else {
					tv_item_love.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.secret_love_count_write_icon, 0, 0, 0);
				}
				if (mimi.getLove_count() > 0) {
					mimi.setLove_count(mimi.getLove_count() - 1);
				}
				mimi.setIspraise(0);
			}
			// This writes the raw number, while refreshUI formats counts with CommonUtil.showCount,
			// so the label may look different until the next refresh.
			tv_item_love.setText(String.valueOf(mimi.getLove_count()));
			break;
		case R.id.tv_item_more:
			showPopWindow(mimi, v);
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		super.onHttpFail(errorCode, flag);
		// A review that did not reach the server takes its progress dialog away, as a reply does.
		if (flag == send_flag && dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		// Flags are checked in this order and only the first match posts a message; handling moves
		// to mHandler so the views are changed in handleMessage.
		if (flag == send_flag) {
			Message msg = new Message();
			msg.what = SEND_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		} else if (flag == review_flag) {
			Message msg = new Message();
			msg.what = LOAD_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		} else if (flag == operate_love_flag) {
			Message msg = new Message();
			msg.what = LOVE_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		} else if (flag == operate_remove_flag) {
			Message msg = new Message();
			msg.what = REMOVE_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		} else if (flag == operate_report_flag) {
			Message msg = new Message();
			msg.what = REPORT_SUCCESS;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
		super.onHttpSuccess(result, flag);
	}

	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs on that
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_SUCCESS:
				// The dialog is dismissed before parsing, so it closes even when the reply is not
				// valid JSON.
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						CommonUtil
								.showSuperToast(
										mActivity,
										mActivity
												.getString(R.string.publish_success_review),
										Toast.LENGTH_LONG);
						try {
							// The selection is reviews.size() + 1 because the header view takes
							// position 0. For example, with 3 reviews the selection is position 4,
							// one past the last row.
							listview.setSelection(reviews.size() + 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// After a successful post, page 1 is reloaded to fetch the new review, and
						// the input is cleared.
						refreshUI();
						loadReview(1);
						et_review.setText("");
					} else {
						// Error 100001 shows the "not exist" message and closes the screen; any
						// other error goes to the shared error display.
						if (json.optInt("error") == 100001) {
							CommonUtil.showSuperToast(mActivity,
									getString(R.string.mimi_not_exist),
									Toast.LENGTH_LONG);
							finish();
						} else {
							CommonUtil.showErrorMsg(mActivity, json);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case LOAD_SUCCESS:
				// The loading view is hidden whether or not the reply succeeds.
				ll_loading.setVisibility(View.GONE);
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						// The loaded reply replaces mimi as a whole, so counts and the like state
						// that were changed locally by tapping are overwritten by the server
						// values. backgroundLoaded stops the background image from being loaded a second
						// time.
						mimi = DataModel.paramMimi(json.optJSONObject("lists"));
						refreshUI();
						ArrayList<Review> pageReviews = DataModel.paramReview(json);
						// Page 1 replaces the current reviews and later pages append to them; the
						// list object itself is kept because the adapter holds it.
						if (pageno == 1) {
							reviews.clear();
						}
						reviews.addAll(pageReviews);
						if (reviews != null && reviews.size() == 0) {
							tv_show_error.setVisibility(View.VISIBLE);
							tv_show_error
									.setText(R.string.secret_detail_review_empty);
						} else {
							tv_show_error.setVisibility(View.GONE);
						}
						// Fast scroll turns on once the list passes 100 reviews and nothing here
						// turns it off again.
						if (reviews.size() > 100) {
							listview.setFastScrollEnabled(true);
						}
						adapter.notifyDataSetChanged();
					} else {
						// A failed load shows the error text only when there are no reviews on
						// screen; otherwise the reviews already shown stay.
						if (reviews.size() == 0) {
							ll_loading.setVisibility(View.GONE);
							tv_show_error.setVisibility(View.VISIBLE);
							tv_show_error
									.setText(R.string.secret_detail_review_error);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case LOVE_SUCCESS:
				try {
					JSONObject loveJson = new JSONObject(String.valueOf(msg.obj));
					// A like is shown locally at tap time, so a success reply needs nothing more
					// and only a failure is reported.
					if (!(loveJson.optInt("status") == 200)) {
						CommonUtil.showErrorMsg(mActivity, loveJson);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REPORT_SUCCESS:
				try {
					JSONObject reportJson = new JSONObject(String
							.valueOf(msg.obj));
					if (reportJson.optInt("status") == 200) {
						CommonUtil
								.showSuperToast(
										mActivity,
										mActivity
												.getString(R.string.review_operate_title_report_success),
										Toast.LENGTH_LONG);
					} else {
						CommonUtil.showErrorMsg(mActivity, reportJson);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REMOVE_SUCCESS:
				try {
					JSONObject removeJson = new JSONObject(String
							.valueOf(msg.obj));
					if (!(removeJson.optInt("status") == 200)) {
						CommonUtil.showErrorMsg(mActivity, removeJson);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private void showPopWindow(final Mimi mimi, View view) {
		// While the popup is showing, another tap does nothing; otherwise a new 130 by 200 dp
		// popup is inflated below the tapped view.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
		} else {
			View popupView = mInflater
					.inflate(R.layout.mimi_operate_more, null);
			mPopupWindow = new PopupWindow(popupView, CommonUtil.dip2px(
					mActivity, 130), CommonUtil.dip2px(mActivity, 200));
			// An empty background drawable together with outside-touchable lets a touch outside
			// the popup dismiss it.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.showAsDropDown(view);

			popupView.findViewById(R.id.btn_share).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Uses the header bitmap cached thanks to setDrawingCacheEnabled, and
							// falls back to the share_logo resource when no cache exists.
							Bitmap shareImage = rl_content.getDrawingCache();
							if (shareImage == null) {
								shareImage = BitmapFactory.decodeResource(
										v.getResources(), R.drawable.share_logo);
							}
							// The share text is app_name2 followed by the secret's content, and
							// the link is the share_url format filled with the secret's id.
							DialogUtil
									.ShareCustomDialog(
											mActivity,
											(mActivity
													.getString(R.string.app_name2) + mimi
													.getContent()),
											"",
											shareImage,
											String.format(
													mActivity
															.getString(R.string.share_url),
													mimi.getId()),
											new SharePlatformActionListener(
													mActivity));
							mPopupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.btn_report).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							operate_report_flag = HttpRequest.report(mActivity,
									Common.getInstance().getUid(mActivity),
									1, mimi.getId());
							mPopupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.btn_remove).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The screen finishes right after sending the remove request, without
							// waiting for the reply.
							operate_remove_flag = HttpRequest.remove(mActivity,
									Common.getInstance().getUid(mActivity),
									1, mimi.getId());
							mPopupWindow.dismiss();
							finish();
						}
					});
			popupView.findViewById(R.id.btn_message).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Chat opens only when the secret's uid is known.
							if (mimi.getUid() != null) {
								ChatMainActivity.skipChatMain(mActivity,
										mimi.getUid(), 1);
							}
							mPopupWindow.dismiss();
						}
					});
		}
	}

	public static void startToSecretDetail(Context context, Mimi mimi,
			int fromType) {
		// Packs every field that onCreate reads back under the same keys, so a field added here
		// must also be read there.
		Intent intent = new Intent(context, SecretDetail.class);
		// NEW_TASK allows a caller's context that is not an Activity to start this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putLong(SECRET_ID, mimi.getId());
		bundle.putString(SECRET_UID, mimi.getUid());
		bundle.putString(SECRET_ICON, mimi.getIcon());
		bundle.putString(SECRET_CONTENT, mimi.getContent());
		bundle.putString(SECRET_BACK, mimi.getBack_url());
		bundle.putInt(SECRET_FROMTYPE, mimi.getFromtype());
		bundle.putString(SECRET_NAME, mimi.getFrom());
		bundle.putLong(SECRET_REVIEW, mimi.getReview_count());
		bundle.putLong(SECRET_LOVE, mimi.getLove_count());
		bundle.putInt(SECRET_ISLOVE, mimi.getIspraise());
		bundle.putLong(SECRET_TIME, mimi.getCreatetime());
		bundle.putInt(FROM_TYPE, fromType);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Sends a praise request with 2 and the review's id, toggles the review's like state and count
	 * right away, and rewrites the row's heart icon and info line inside the given row view.
	 */
	private void loveReview(final View view, final Review review) {
		operate_love_flag = HttpRequest.praise(mActivity,
				Common.getInstance().getUid(mActivity),
				2, review.getId());
		if (!review.isIslove()) {
			review.setLove(review.getLove() + 1);
			review.setIslove(true);
			((ImageView) view.findViewById(R.id.iv_love))
					.setImageResource(R.drawable.ic_comment_like_red_big);
		} else {
			review.setIslove(false);
			((ImageView) view.findViewById(R.id.iv_love))
					.setImageResource(R.drawable.ic_comment_like_gray_big);
			// Unliking never takes the count below 0.
			if (review.getLove() > 0) {
				review.setLove(review.getLove() - 1);
			}
		}
		// The info line is the building, the building label, "·", the formatted time, then "· "
		// and the count. For example, building 3 with 4 likes ends in "· 4".
		String building = review.getBuilding()
				+ mActivity.getResources().getString(R.string.building)
				+ "·"
				+ CommonUtil.formatTime(mActivity, review.getCreateTime(),
						false);
		building += "· " + review.getLove();
		((TextView) view.findViewById(R.id.tv_build)).setText(building);
	}

	@Override
	public void iconOnclick(int type, String building, View view, Review review) {
		if (type == 1) {
			// The "@building " prefix is added only when reviewing is allowed, which matches the
			// check in refreshUI.
			if (mimi.getFromtype() != 0) {
				et_review.setText("@" + building + " ");
				et_review.setFocusable(true);
			}
		} else if (type == 2) {
			loveReview(view, review);
		}
	}
}
