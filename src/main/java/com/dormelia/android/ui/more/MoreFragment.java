/*
 * Builds a settings screen whose rows open other activities, open the app's store page, log out,
 * or start one of two server requests: a version check and a clear of the user's data. Each
 * request shows a progress dialog and keeps the id HttpRequest returns. onHttpSuccess and
 * onHttpFail match a reply's flag against those ids and post a message to the handler. The handler
 * dismisses the dialog and parses the JSON reply, either offering an APK download or deleting the
 * local message database. onCreateView runs findViewById, setListener and init in that order,
 * because each step uses the fields set by the one before.
 */
package com.dormelia.android.ui.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.dormelia.android.BaseApplication;
import com.dormelia.android.Common;
import com.dormelia.android.Config;
import com.dormelia.android.R;
import com.dormelia.android.database.MessageWorker;
import com.dormelia.android.downloader.ApkLoadTask;
import com.dormelia.android.downloader.DownloadNotification;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.common.BadgeView;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends MoreFragmentBase {

	/**
	 * Badge on the tv_update view, shown by init with the text New when an update URL is known.
	 */
	private BadgeView badgeview;
	private LinearLayout ll_app, ll_more_update_school,
			ll_more_clear, ll_more_logout, ll_more_pass, ll_more_feedback,
			ll_more_update, ll_more_notice, ll_more_market,ll_more_problem;
	/**
	 * Request ids from HttpRequest, used to tell a version reply from a clear reply. A new request
	 * of the same kind replaces the id, so a reply carrying an older id matches neither branch.
	 */
	private long version_flag, clear_flag, logout_flag;
	/**
	 * A single progress dialog is shared by both requests; whichever reply arrives dismisses it.
	 */
	private Dialog dialog;

	/**
	 * Message codes posted from the HTTP callbacks; FAIL serves both request kinds.
	 */
	private final int FAIL = 1002, VERSION_SUCCESS = 1001, CLEAR_SUCCESS = 2001;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * dialog, toast and database work triggered by replies runs on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FAIL:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;

			case VERSION_SUCCESS:
				if (dialog != null) {
					dialog.dismiss();
				}
				paramVersion(String.valueOf(msg.obj));
				break;
			case CLEAR_SUCCESS:
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					// msg.obj carries the raw response text; a null obj becomes the string "null",
					// which fails parsing and ends in the catch.
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						CommonUtil.showSuperToast(mActivity,
								mActivity.getString(R.string.clear_success), Toast.LENGTH_LONG);
						// Only after the server reports status 200 are all locally stored messages
						// deleted; the worker is closed right after.
						MessageWorker dbworker = new MessageWorker(mActivity);
						dbworker.onDeleteAll();
						dbworker.onClose();
					} else {
						CommonUtil.showErrorMsg(mActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	public MoreFragment(BaseApplication baseApplication, Activity mActivity,
			Context mContext) {
		super(baseApplication, mActivity, mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.more_main, container, false);
		findViewById();
		setListener();
		init();
		return mView;
	}

	@Override
	protected void findViewById() {
		ll_more_update = (LinearLayout) findViewById(R.id.ll_more_update);
		ll_more_feedback = (LinearLayout) findViewById(R.id.ll_more_feedback);
		ll_more_clear = (LinearLayout) findViewById(R.id.ll_more_clear);
		ll_more_logout = (LinearLayout) findViewById(R.id.ll_more_logout);
		ll_more_pass = (LinearLayout) findViewById(R.id.ll_more_pass);
		ll_more_notice = (LinearLayout) findViewById(R.id.ll_more_notice);
		ll_more_market = (LinearLayout) findViewById(R.id.ll_more_market);
		ll_more_update_school = (LinearLayout) findViewById(R.id.ll_more_update_school);
		ll_app = (LinearLayout) findViewById(R.id.ll_app);

		badgeview = new BadgeView(mActivity, findViewById(R.id.tv_update));
	}

	@Override
	protected void setListener() {
		ll_more_update.setOnClickListener(this);
		ll_more_feedback.setOnClickListener(this);
		ll_more_clear.setOnClickListener(this);
		ll_more_logout.setOnClickListener(this);
		ll_more_pass.setOnClickListener(this);
		ll_app.setOnClickListener(this);
		ll_more_notice.setOnClickListener(this);
		ll_more_market.setOnClickListener(this);
		ll_more_update_school.setOnClickListener(this);
	}

	@Override
	protected void init() {
		// A non-empty UPDATE_URL in the shared Common instance marks a pending update. The badge
		// then slides in from 100 pixels left of its place to 0 over 1000 ms, bouncing at the end.
		if (!CommonUtil.isNull(Common.getInstance().UPDATE_URL)) {
			badgeview.setText("New");
			TranslateAnimation animation = new TranslateAnimation(-100, 0, 0, 0);
			animation.setInterpolator(new BounceInterpolator());
			animation.setDuration(1000);
			badgeview.show(animation);
		} else {
			badgeview.hide();
		}

	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		// A failure of either kind only dismisses the progress dialog; the user gets no message.
		if (flag == version_flag) {
			handler.sendEmptyMessage(FAIL);
		} else if (flag == clear_flag) {
			handler.sendEmptyMessage(FAIL);
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		// The response text is passed on to the handler rather than used here.
		if (flag == version_flag) {
			Message version = new Message();
			version.what = VERSION_SUCCESS;
			version.obj = result;
			handler.sendMessage(version);
		} else if (flag == clear_flag) {
			Message clear = new Message();
			clear.what = CLEAR_SUCCESS;
			clear.obj = result;
			handler.sendMessage(clear);
		}
	}

	/**
	 * Parses the version reply. If status is 200 and updateurl is non-empty, a two-button dialog
	 * shows updatecontent. If status is 200 and the url is empty, a toast says the version is
	 * current. Any other status goes to showErrorMsg.
	 */
	private void paramVersion(String strUpdate) {
		try {
			JSONObject jsonUpdate = new JSONObject(strUpdate);
			if (jsonUpdate.optInt("status") == 200) {
				final String url = jsonUpdate.optString("updateurl");
				String content = jsonUpdate.optString("updatecontent");
				if (!CommonUtil.isNull(url)) {
					DialogUtil
							.showTowButtonDialog(
									mActivity,
									getString(R.string.update_version),
									content,
									getString(R.string.update_btn2),
									getString(R.string.update_btn1),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only the positive button starts the download. The
											// task gets the url, the update title and the launcher
											// icon bitmap, and a DownloadNotification is bound to
											// it after submit.
											if (which == DialogInterface.BUTTON_POSITIVE) {
												Bitmap bitmap = ((BitmapDrawable) mActivity
														.getResources()
														.getDrawable(
																R.drawable.ic_launcher))
														.getBitmap();
												ApkLoadTask task = new ApkLoadTask(
														mActivity, url,
														getString(R.string.update_version),
														bitmap);
												task.submit();
												DownloadNotification notification = new DownloadNotification(
														mActivity, null);
												notification.bind(task);
											}
										}
									});
				} else {
					CommonUtil.showSuperToast(mActivity,
							mActivity.getString(R.string.current_version_new),
							Toast.LENGTH_LONG);
				}
			} else {
				CommonUtil.showErrorMsg(mActivity, jsonUpdate);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// Each row id maps to one action; other ids are ignored.
		switch (view.getId()) {
		case R.id.ll_more_notice:
			Intent noticeIntent = new Intent(mActivity,
					NoticeSettingActivity.class);
			startActivity(noticeIntent);
			break;
		case R.id.ll_more_update_school:
			Intent updateIntent = new Intent(mActivity,
					UpdateSchoolActivity.class);
			startActivity(updateIntent);
			break;
		case R.id.ll_more_clear:
			// clearData runs only when the user confirms with the positive button.
			DialogUtil.showOKCancelDialog(mContext, R.string.prompt,
					R.string.clear_prompt, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								clearData();
							}
						}
					});
			break;
		case R.id.ll_more_pass:
			Intent passIntent = new Intent(mActivity,
					ModifyPasswordActivity.class);
			startActivity(passIntent);
			break;
		case R.id.ll_more_market:
			// Opens this package's store page in a new task. If no installed app handles market
			// URIs, startActivity throws ActivityNotFoundException, which is only logged.
			Uri uri = Uri
					.parse("market://details?id="
							+ "com.dormelia.android");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_more_feedback:
			Intent feedbackIntent = new Intent(mActivity,
					FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.ll_more_update:
			checkversion();
			break;
		case R.id.ll_app:
			Intent appIntent = new Intent(mActivity, AppMainActivity.class);
			startActivity(appIntent);
			break;
		case R.id.ll_more_logout:
			logout();
			break;
		}
	}

	/**
	 * On confirmation, local data is cleared, the chat session is logged out and the hosting
	 * activity finishes, in that order.
	 */
	private void logout() {
		DialogUtil.showOKCancelDialog(mContext, R.string.prompt,
				R.string.logout_info, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Common.clearData(mActivity);
							EMChatManager.getInstance().logout();
							mActivity.finish();
						}
					}
				});
	}

	/**
	 * The dialog is shown before the request so the handler has one to dismiss when the reply
	 * arrives. The request sends Config.version_code.
	 */
	private void checkversion() {
		dialog = DialogUtil.showProgressDialog(mActivity, "",
				getString(R.string.waiting), null);
		version_flag = HttpRequest.checkversion(mContext, Config.version_code);
	}

	/**
	 * Follows the same pattern as checkversion but sends the current user's uid.
	 */
	private void clearData() {
		dialog = DialogUtil.showProgressDialog(mActivity, "",
				getString(R.string.waiting), null);
		clear_flag = HttpRequest.cleardata(mContext,
				Common.getInstance().getUid(mActivity));
	}

	public void slidingMenuOpen() {
		handler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	public void onBackClick() {
		showSlidingMenu();
	}
}
