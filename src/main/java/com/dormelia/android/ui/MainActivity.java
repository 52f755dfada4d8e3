/*
 * Runs the app's main screen: a sliding side menu whose entries swap one content fragment, plus
 * title-bar buttons for posting, sharing and notices. onCreate inflates both layouts, wires the
 * views and then calls init, which starts location, push registration, chat login, chat
 * notification options and a delayed update prompt. Two broadcast receivers post to a Handler that
 * redraws the unread markers from counters kept on Common. HTTP results arrive here and go to
 * whichever fragment is current. finish() reports logout and releases the receivers and location
 * client, and onDestroy releases them only when finish() did not.
 */
package com.dormelia.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.dormelia.android.BaseApplication;
import com.dormelia.android.BaseFragment;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.downloader.ApkLoadTask;
import com.dormelia.android.downloader.DownloadNotification;
import com.dormelia.android.http.HttpCallBack;
import com.dormelia.android.http.HttpManage;
import com.dormelia.android.http.HttpMessageRequest;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.sliding.BaseSlidingFragmentActivity;
import com.dormelia.android.sliding.SlidingMenu;
import com.dormelia.android.ui.chat.ChatMainActivity;
import com.dormelia.android.ui.chat.MessageFragment;
import com.dormelia.android.ui.common.BadgeView;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.SharePlatformActionListener;
import com.dormelia.android.ui.discover.DiscoverFragment;
import com.dormelia.android.ui.hall.HallFragment;
import com.dormelia.android.ui.hall.NoticeActivity;
import com.dormelia.android.ui.hall.SendSecret;
import com.dormelia.android.ui.more.MoreFragment;
import com.dormelia.android.ui.school.SchoolFragment;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.CryptoUtil;
import com.dormelia.android.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Serves as the sliding menu's open listener, the click handler for every menu entry and title
 * button, and the HttpManage callback target.
 */
public class MainActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenListener,
		View.OnClickListener, HttpCallBack {
	private SlidingMenu mSlidingMenu;
	/**
	 * Handler message codes: REFRESH_MSG_COUNT redraws the notice icon and badges, UPDATE shows
	 * the version-update dialog.
	 */
	private final int REFRESH_MSG_COUNT = 1001;
	private final int UPDATE = 1002;
	/**
	 * Set first by initContent and then by each changeContent; HTTP success and failure callbacks
	 * are forwarded to it.
	 */
	private BaseFragment currentFragment;
	private LinearLayout indexLayout, hallLayout, paperLayout, moreLayout, logoutLayout, messageLayout, discoverLayout;
	private HallFragment mHallFragment;
	private Activity mContext;
	private BaseApplication mApplication;
	private MessageFragment mMessageFragment;
	private DiscoverFragment mDiscoverFragment;
	private SchoolFragment mPaperFragment;
	private TextView tvTitle;
	private LinearLayout title_back;
	public ImageView titleAdd, titleShare, titleNotice;
	private BadgeView badge;
	private BadgeView hx_Sider_bage;
	/**
	 * Any broadcast with this action makes MsgReceiver trigger a badge refresh; the intent's
	 * contents are ignored.
	 */
	public static final String MSG_ACTION = "com.dormelia.android.MSG_RECEIVER";
	private MoreFragment mMoreFragment;
	private MsgReceiver msgReceiver;
	private NewMessageBroadcastReceiver hxReceiver;

	private LocationClient mLocationClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Static, so it is shared by all instances; true only between onResume and onPause.
	 */
	public static boolean isFocuse = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (BaseApplication) getApplication();
		// Both layouts are set before findViewById runs, because it looks up menu entries and
		// title-bar views by id.
		setBehindContentView(R.layout.slidingmenu_menu);
		// Created before init, because startBaidu configures and starts this client.
		mLocationClient = new LocationClient(this);
		mContext = this;
		ShareSDK.initSDK(mContext, "YOUR_SHARESDK_APP_KEY");
		// Must run before setListener, which uses the mSlidingMenu field assigned here.
		initSlidingMenu();
		setContentView(R.layout.slidingmenu_content);
		findViewById();
		setListener();
		init();
		// Set again in onResume, so this activity becomes the callback target once more whenever
		// it returns to the foreground.
		HttpManage.getInstance(this).setHttpCallBack(this);
		JPushInterface.setDebugMode(false);// 正式版时，设置为false，关闭debug。
		// 注册接收服务器返回消息 这里需要建立一个接收消息的广播
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MainActivity.MSG_ACTION);
		// Unregistered in release(); registering here and unregistering there keeps the pair
		// balanced over the activity's life.
		registerReceiver(msgReceiver, intentFilter);
		// 实例化环信广播
		hxReceiver = new NewMessageBroadcastReceiver();
		IntentFilter hxIntentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Within ordered broadcasts of this action, receivers with higher priority run earlier; 5
		// places this one relative to others.
		hxIntentFilter.setPriority(5);
		registerReceiver(hxReceiver, hxIntentFilter);
	}

	/**
	 * Logs in to the chat service with the user's uid and the MD5 of the stored password; success
	 * and error are only logged, and onSuccess posts its log to the UI thread.
	 */
	private void loginHuanxin() {
		String uid = Common.getInstance().getUid(mContext);
		String password = SharedPreferenceUtil.getInstance(mContext).getString("user_pwd");
		EMChatManager.getInstance().login(uid, CryptoUtil.md5(password), new EMCallBack() {

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {

						LogUtil.v("##########huanxin login success");

					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, final String message) {
				LogUtil.v("#############huanxin login " + message);
			}
		});
	}

	@Override
	protected void onResume() {
		isFocuse = true;
		HttpManage.getInstance(this).setHttpCallBack(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		isFocuse = false;
		super.onPause();
	}

	/**
	 * Binds the view fields; both badges are new BadgeView objects attached to their target views
	 * and pinned to the top-right corner.
	 */
	private void findViewById() {
		indexLayout = findViewById(R.id.sidebar_index);
		hallLayout = findViewById(R.id.sidebar_hall);
		paperLayout = findViewById(R.id.sidebar_paper);
		moreLayout = findViewById(R.id.sidebar_more);
		logoutLayout = findViewById(R.id.sidebar_logout);
		messageLayout = findViewById(R.id.sidebar_message);
		discoverLayout = findViewById(R.id.sidebar_discover);
		tvTitle = findViewById(R.id.tv_title);
		title_back = findViewById(R.id.title_back);
		titleAdd = findViewById(R.id.title_add);
		titleShare = findViewById(R.id.title_share);
		titleNotice = findViewById(R.id.title_notice);

		badge = new BadgeView(this, findViewById(R.id.tv_bage));
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		hx_Sider_bage = new BadgeView(this, findViewById(R.id.tv_sider_message));
		hx_Sider_bage.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

	}

	private void setListener() {
		mSlidingMenu.setOnOpenListener(this);
		indexLayout.setOnClickListener(this);
		hallLayout.setOnClickListener(this);
		paperLayout.setOnClickListener(this);
		moreLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		discoverLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		titleNotice.setOnClickListener(this);
		title_back.setOnClickListener(this);
		titleAdd.setOnClickListener(this);
		titleShare.setOnClickListener(this);
	}

	/**
	 * Shows the hall fragment first, then starts location, push, the optional update prompt and
	 * chat setup, in that order.
	 */
	private void init() {
		initContent();

		startBaidu();

		// 设置极光推送标签 start
		JPushInterface.init(this);
		BasicPushNotificationBuilder buidler = new BasicPushNotificationBuilder(mContext);
		buidler.statusBarDrawable = R.drawable.ic_notification;
		JPushInterface.setDefaultPushNotificationBuilder(buidler);
		JPushInterface.resumePush(this);
		// 调用 JPush API 设置 Tag
		Set<String> set = new HashSet<String>();
		// The tag set holds only the sid, and the push alias is the uid.
		set.add(Common.getInstance().getSid(mContext));
		JPushInterface.setAliasAndTags(this, Common.getInstance().getUid(mContext), set);
		// end
		// 检查版本更新
		if (!CommonUtil.isNull(Common.getInstance().UPDATE_URL)) {
			// The update prompt is posted 1000 ms later through mHandler, and only when an update
			// URL is present.
			mHandler.sendEmptyMessageDelayed(UPDATE, 1000);
		}

		// 环信初始化
		EMChat.getInstance().init(getApplicationContext());
		// The registration flag key ends with the uid, so it is tracked per user; unregistered
		// users get an HTTP registration request, and registered ones log in at once.
		if (!SharedPreferenceUtil.getInstance(mContext).getBoolean("huanxin_is_register"
				+ Common.getInstance().getUid(mContext))) {
			HttpMessageRequest.hxRegister(mContext, Common.getInstance().getUid(mContext));
		} else {
			loginHuanxin();
		}

		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setNotifyText(new OnMessageNotifyListener() {

			@Override
			public String onSetNotificationTitle(EMMessage arg0) {
				// Returns no custom title for chat notifications.
				return null;
			}

			@Override
			public String onNewMessageNotify(EMMessage message) {
				return mContext.getString(R.string.chat_receiver_msg);
			}

			@Override
			public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
				// Fills the format string with sender and message counts, e.g. 2 senders and 5
				// messages give those two numbers in that order.
				return String.format(mContext.getString(R.string.chat_recerver_num_msg), fromUsersNum, messageNum);
			}
		});
		options.setOnNotificationClickListener(new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage message) {
				// One-to-one chat messages add the sender uid and skip type 1, or 2 when the
				// sender is "10000"; other chat types return the intent with no extras.
				Intent intent = new Intent(mContext, ChatMainActivity.class);
				EMMessage.ChatType chatType = message.getChatType();
				if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
					int skipType = 1;
					if ("10000".equals(message.getFrom())) {
						skipType = 2;
					}
					intent.putExtra("uid", message.getFrom());
					intent.putExtra(ChatMainActivity.SKIP_READING_TYPE, skipType);
				}
				return intent;
			}
		});
		options.setNoticeBySound(true);
		options.setNoticedByVibrate(true);
	}

	/**
	 * Sizes the menu from the screen width: behind offset is a third of widthPixels, e.g. 360 px
	 * on a 1080 px wide display.
	 */
	private void initSlidingMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setShadowWidth(5);
		// 阴影图设置
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		// 设置滑动菜单视图的宽度
		mSlidingMenu.setBehindOffset(dm.widthPixels / 3);
		// 设置渐入渐出效果的值
		mSlidingMenu.setFadeDegree(0.35f);
	}

	private void initContent() {
		FragmentTransaction transaction;
		mHallFragment = new HallFragment(mApplication, this, this);
		transaction = getSupportFragmentManager().beginTransaction();
		// Uses add rather than replace because the content container is still empty at startup.
		transaction.add(R.id.content, mHallFragment);
		transaction.commit();
		currentFragment = mHallFragment;

	}

	/**
	 * Each menu selection builds a new fragment, replaces the content, closes the menu, then makes
	 * it current so later HTTP results reach it.
	 */
	private void changeContent(BaseFragment fragment) {
		FragmentTransaction transaction;
		transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, fragment);
		transaction.commit();
		showContent();
		currentFragment = fragment;

	}

	@Override
	public void onOpen() {
		// Notifies the hall fragment whenever one has been created, since the field is kept after
		// switching to other sections.
		if (mHallFragment != null) {
			mHallFragment.slidingMenuOpen();
		}
	}

	@Override
	public void showMenu() {
		// Counts are refreshed first so the badges are current when the menu slides in.
		onRefreshMsgCount();
		mSlidingMenu.showMenu();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	/**
	 * Reads the two counters on Common; values of zero or below are reset to 0 and hide the
	 * markers. With hxMessageCound 3, both badges show "3", one dropping 50 px from above and the
	 * other sliding 100 px from the left, each bouncing over 1000 ms.
	 */
	private void onRefreshMsgCount() {
		// 更新右上角的系统消息数
		if (Common.getInstance().messageCount > 0) {
			titleNotice.setImageResource(R.drawable.sidebar_icon_notice_red);
		} else {
			Common.getInstance().messageCount = 0;
			titleNotice.setImageResource(R.drawable.sidebar_icon_notice);
		}
		// 更新slidingmenu环信消息数
		if (Common.getInstance().hxMessageCound > 0) {
			badge.setText(String.valueOf(Common.getInstance().hxMessageCound));
			TranslateAnimation anim1 = new TranslateAnimation(0, 0, -50, 0);
			anim1.setInterpolator(new BounceInterpolator());
			anim1.setDuration(1000);
			badge.show(anim1);

			hx_Sider_bage.setText(String.valueOf(Common.getInstance().hxMessageCound));
			TranslateAnimation anim2 = new TranslateAnimation(-100, 0, 0, 0);
			anim2.setInterpolator(new BounceInterpolator());
			anim2.setDuration(1000);
			hx_Sider_bage.show(anim2);
		} else {
			Common.getInstance().hxMessageCound = 0;
			badge.hide();
			hx_Sider_bage.hide();
		}
	}

	@Override
	public void onClick(View v) {
		// The hall section shows the add, share and notice buttons; every other section hides all
		// three and sets its own title.
		switch (v.getId()) {
		case R.id.title_back: {
			showMenu();
			break;
		}
		case R.id.title_add: {
			Intent intent = new Intent(this, SendSecret.class);
			startActivity(intent);
			break;
		}
		case R.id.sidebar_hall:
			mHallFragment = new HallFragment(mApplication, this, this);
			changeContent(mHallFragment);
			titleAdd.setVisibility(View.VISIBLE);
			titleShare.setVisibility(View.VISIBLE);
			titleNotice.setVisibility(View.VISIBLE);
			tvTitle.setText(R.string.sidebar_hall);
			break;
		case R.id.sidebar_paper: {
			mPaperFragment = new SchoolFragment(mApplication, this, this);
			changeContent(mPaperFragment);
			titleAdd.setVisibility(View.GONE);
			titleShare.setVisibility(View.GONE);
			titleNotice.setVisibility(View.GONE);
			tvTitle.setText(R.string.sidebar_school);
			break;
		}
		case R.id.sidebar_discover:
			mDiscoverFragment = new DiscoverFragment(mApplication, this, this);
			changeContent(mDiscoverFragment);
			titleAdd.setVisibility(View.GONE);
			titleShare.setVisibility(View.GONE);
			titleNotice.setVisibility(View.GONE);
			tvTitle.setText(R.string.sidebar_discover);
			break;
		case R.id.sidebar_message:
			mMessageFragment = new MessageFragment(mApplication, this, this);
			changeContent(mMessageFragment);
			titleAdd.setVisibility(View.GONE);
			titleShare.setVisibility(View.GONE);
			titleNotice.setVisibility(View.GONE);
			tvTitle.setText(R.string.sidebar_message);
			break;
		case R.id.sidebar_more:
			mMoreFragment = new MoreFragment(mApplication, this, this);
			changeContent(mMoreFragment);
			titleAdd.setVisibility(View.GONE);
			titleShare.setVisibility(View.GONE);
			titleNotice.setVisibility(View.GONE);
			tvTitle.setText(R.string.sidebar_more);
			break;
		case R.id.sidebar_logout:
			// Logout asks for confirmation; only the positive button calls finish(), which sends
			// the dropout request and releases resources.
			DialogUtil.showOKCancelDialog(mContext, R.string.prompt, R.string.logout_info,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								finish();
							}
						}
					});
			break;
		case R.id.title_notice: {
			Intent noticeIntent = new Intent(this, NoticeActivity.class);
			startActivity(noticeIntent);
			break;
		}
		case R.id.title_share: {
			// Opens the share dialog with the share text, an empty string, the logo bitmap decoded
			// from resources, the site URL and a listener for platform results.
			DialogUtil.ShareCustomDialog(mContext, getString(R.string.share_content), "", BitmapFactory.decodeResource(
					v.getResources(), R.drawable.share_logo), getString(R.string.site_url),
					new SharePlatformActionListener(mContext));
			break;
		}
		}
	}

	/**
	 * Configures network-only location (GPS off) with address data, bd09ll coordinates, a 5000 ms
	 * scan interval and no cache, then starts the client and asks for an immediate fix.
	 */
	private void startBaidu() {
		// 设置AK
		mLocationClient.setAK("YOUR_BAIDU_LOCATION_AK");
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);// 是否打开GPS
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.disableCache(true);// 禁止启用缓存定位
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Coordinates are stored as integer micro-degrees, truncated toward zero, e.g.
				// 39.915123 becomes 39915123.
				int lat = (int) (location.getLatitude() * 1e6);
				int lng = (int) (location.getLongitude() * 1e6);
				// Province, city and district are joined with semicolons, and the direction text
				// is appended to the district with no separator.
				String cityinfo = location.getProvince() + ";" + location.getCity() + ";" + location.getDistrict()
						+ location.getDerect();
				Common.getInstance().lng = lng;
				Common.getInstance().lat = lat;
				Common.getInstance().address = cityinfo;

				// Only a fix with both coordinates non-zero and a non-empty address is sent to the
				// server and stops further updates; otherwise updates keep arriving every 5 s.
				// Throwable is caught so a failure while stopping does not escape the callback.
				if (lat != 0 && lng != 0 && !CommonUtil.isNull(cityinfo)) {
					HttpRequest.details(mContext, Common.getInstance().getUid(mContext), lat, lng, cityinfo);
					try {
						mLocationClient.unRegisterLocationListener(myListener);
						mLocationClient.stop();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/*
	 * @see com.dormelia.android.http.HttpCallBack#onHttpSuccess(java.lang.
	 * String, long)
	 */
	@Override
	public void onHttpSuccess(String result, long flag) {
		if (currentFragment != null) {
			currentFragment.onHttpSuccess(result, flag);
		}
	}

	/*
	 * @see com.dormelia.android.http.HttpCallBack#onHttpFail(int, long)
	 */
	@Override
	public void onHttpFail(int errorCode, long flag) {
		if (currentFragment != null) {
			currentFragment.onHttpFail(errorCode, flag);
		}
	}

	@Override
	public void finish() {
		// 退出登录
		HttpRequest.dropout(mContext, Common.getInstance().getUid(mContext));
		release();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// finish() has released them already; a rotation or the system destroys without it
		if (!isFinishing()) {
			release();
		}
		super.onDestroy();
	}

	/** Unregisters both receivers and stops the location client. */
	private void release() {
		unregisterReceiver(msgReceiver);
		unregisterReceiver(hxReceiver);
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(myListener);
			mLocationClient.stop();
		}
	}

	/**
	 * Built when the activity is constructed, so messages are handled on the main thread's looper,
	 * where the UI updates in onRefreshMsgCount and updateDialog belong.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_MSG_COUNT:
				onRefreshMsgCount();
				break;
			case UPDATE:
				updateDialog();
				break;
			}
		}
	};

	class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only schedules a refresh; the counter itself is changed elsewhere before this
			// broadcast.
			mHandler.sendEmptyMessage(REFRESH_MSG_COUNT);
		}
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.v("############MainActivity receiver HX message###########");
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 插入数据库hx_message表中
			DataModel.addHxMessga(mContext, message);
			Common.getInstance().hxMessageCound++;
			mHandler.sendEmptyMessage(REFRESH_MSG_COUNT);
		}
	}

	/**
	 * The positive button starts an APK download from the update URL, titled with the update
	 * string and the launcher icon, and binds a DownloadNotification to that task; the other
	 * button only closes the dialog.
	 */
	private void updateDialog() {
		DialogUtil.showTowButtonDialog(mContext, getString(R.string.version_update),
				Common.getInstance().UPDATE_COMTENT, getString(R.string.version_update_btn1),
				getString(R.string.version_update_btn2), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Bitmap icon = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_launcher))
									.getBitmap();
							ApkLoadTask task = new ApkLoadTask(mContext, Common.getInstance().UPDATE_URL,
									getString(R.string.version_update_title), icon);
							task.submit();
							DownloadNotification notification = new DownloadNotification(mContext, null);
							notification.bind(task);
						}
					}
				});

	}

}
