package com.dormelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.ServerHarness.TestUser;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.downloader.LoadTask;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.chat.MessageFragment;
import com.dormelia.android.ui.discover.DiscoverFragment;
import com.dormelia.android.ui.hall.HallFragment;
import com.dormelia.android.ui.hall.NoticeActivity;
import com.dormelia.android.ui.hall.SendSecret;
import com.dormelia.android.ui.more.MoreFragment;
import com.dormelia.android.ui.school.SchoolFragment;
import com.easemob.chat.EMChatManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: sections, title buttons, counts, logout, location, push/IM and update,
 * each run through MainActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private TestUser user;

	@Before
	public void setUp() {
		ServerHarness.start();
		app = RuntimeEnvironment.getApplication();
		// A new user for every test, while the server and its data stay shared across the JVM.
		user = ServerHarness.newUser();
		ServerHarness.logIn(app, user);
	}

	@Test
	public void sidebarEntriesSwitchSectionsAndTitle() {
		MainActivity main = start();
		assertTrue(content(main) instanceof HallFragment);
		assertEquals(app.getString(R.string.sidebar_hall), text(main, R.id.tv_title));

		main.findViewById(R.id.title_back).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());

		// Each row holds a sidebar entry, the fragment it shows and the title it sets. Hall comes
		// last, so the loop ends in the starting section.
		Object[][] entries = { { R.id.sidebar_paper, SchoolFragment.class, R.string.sidebar_school },
				{ R.id.sidebar_discover, DiscoverFragment.class, R.string.sidebar_discover },
				{ R.id.sidebar_message, MessageFragment.class, R.string.sidebar_message },
				{ R.id.sidebar_more, MoreFragment.class, R.string.sidebar_more },
				{ R.id.sidebar_hall, HallFragment.class, R.string.sidebar_hall } };
		for (Object[] e : entries) {
			// The menu is opened before each click and must be closed again by the switch.
			main.showMenu();
			main.findViewById((Integer) e[0]).performClick();
			idle();
			assertEquals(e[1], content(main).getClass());
			assertEquals(app.getString((Integer) e[2]), text(main, R.id.tv_title));
			assertFalse(main.getSlidingMenu().isMenuShowing());
			// The add, share and notice buttons show only in the Hall section.
			int shown = e[1] == HallFragment.class ? View.VISIBLE : View.GONE;
			for (int id : new int[] { R.id.title_add, R.id.title_share, R.id.title_notice }) {
				assertEquals(shown, main.findViewById(id).getVisibility());
			}
		}
	}

	@Test
	public void titleButtonsOpenSendNoticeAndShare() {
		MainActivity main = start();
		main.findViewById(R.id.title_add).performClick();
		assertEquals(SendSecret.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.title_notice).performClick();
		assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// every platform but SMS answers through the listener with the share_complete toast
		String done = app.getString(R.string.share_complete);
		for (int id : new int[] { R.id.ll_weixin, R.id.ll_pengyouquan, R.id.ll_sina_weibo, R.id.ll_share_qq,
				R.id.ll_share_qzone, R.id.ll_share_renren, R.id.ll_share_sms }) {
			// Cleared so that the previous platform's toast cannot satisfy this wait.
			ShadowToast.reset();
			// The dialog is opened anew for each platform, because a click closes it.
			main.findViewById(R.id.title_share).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.findViewById(id).performClick();
			assertFalse(dialog.isShowing());
			if (id != R.id.ll_share_sms) {
				ServerHarness.idleUntil(() -> done.equals(toastText()), 30000);
			}
		}
		// SMS gives no toast, and the toasts were cleared before it, so none may show now.
		idle();
		assertNull(toastText());
		// a Weibo share also follows the official account, once
		assertTrue(SharedPreferenceUtil.getInstance(app).getBoolean("follow_sinaweibo"));
	}

	@Test
	public void noticeCountAndImMessageRaiseIconAndBadges() throws Exception {
		MainActivity main = start();
		ImageView notice = main.findViewById(R.id.title_notice);
		// A count of 2 gives the red icon and 0 the plain one. MSG_ACTION makes the screen read
		// the count again.
		Common.getInstance().messageCount = 2;
		app.sendBroadcast(new Intent(MainActivity.MSG_ACTION));
		idle();
		assertEquals(R.drawable.sidebar_icon_notice_red, shadowOf(notice.getDrawable()).getCreatedFromResId());
		Common.getInstance().messageCount = 0;
		app.sendBroadcast(new Intent(MainActivity.MSG_ACTION));
		idle();
		assertEquals(R.drawable.sidebar_icon_notice, shadowOf(notice.getDrawable()).getCreatedFromResId());

		// the first start registered the IM account and logged in; another user writes to this one
		ServerHarness.idleUntil(() -> user.uid.equals(EMChatManager.getInstance().getCurrentUser()), 30000);
		TestUser other = ServerHarness.newUser();
		ServerHarness.call(other, "hxRegister", "uid", other.uid);
		// nanoTime keeps the msgid different on every call.
		String reply = imSend(other, user.uid, "m" + System.nanoTime(), "hello from the library");
		// The reply text is the failure message.
		assertTrue(reply, reply.contains("200"));
		ServerHarness.idleUntil(() -> Common.getInstance().hxMessageCound == 1, 30000);

		// Read through a separate read-only connection. The row is keyed to this user, with the
		// other user as sender.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("dormelia.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(
						"SELECT m_fuid, m_body FROM tb_hxmessage WHERE m_uid = ?", new String[] { user.uid })) {
			assertTrue(c.moveToFirst());
			assertEquals(other.uid, c.getString(0));
			assertEquals("hello from the library", c.getString(1));
		}
		// One unread message shows "1" on both badges, the title's and the sidebar's. Opening the
		// message section hides both.
		assertEquals(2, badges(main, "1"));
		main.findViewById(R.id.sidebar_message).performClick();
		idle();
		assertEquals(0, badges(main, "1"));
	}

	@Test
	public void logoutAsksThenFinishesAndEndsTheSession() {
		MainActivity main = start();
		main.findViewById(R.id.sidebar_logout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());

		main.findViewById(R.id.sidebar_logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertTrue(locationStopped(main));
		// Polled, because the server may get the logout after the screen finishes. 401 means the
		// old session no longer works.
		ServerHarness.idleUntil(() -> ServerHarness.call(user, "warnlist", "uid", user.uid).contains("401"), 30000);
	}

	@Test
	public void firstLocationIsSentWithDetails() {
		// The permission, the enabled provider and the fix are all set before start, so the first
		// request finds the fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.99);
		fix.setLongitude(116.31);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);

		MainActivity main = start();
		// Degrees are sent as integers times 1e6: 39.99 gives 39990000 and 116.31 gives 116310000.
		ServerHarness.idleUntil(() -> Integer.valueOf(39990000).equals(serverUser("lat")), 30000);
		assertTrue(locationStopped(main));
		assertEquals(116310000, serverUser("lng"));
		// the joined address parts are sent as the screen keeps them
		assertEquals(Common.getInstance().address, serverUser("address"));
	}

	@Test
	public void pushAliasTagsAndImLoginOnFirstAndLaterStarts() {
		// Logged out first, so this start must pass through IM registration and login.
		EMChatManager.getInstance().logout();
		start();
		assertEquals(user.uid, JPushInterface.getAlias());
		// The alias is the uid, and the only tag is the sid.
		assertEquals(Collections.singleton(user.sid), JPushInterface.getTags());
		assertFalse(JPushInterface.isPushStopped(app));
		// first start: hxRegister, then UIMainHandler marks it and logs in
		ServerHarness.idleUntil(() -> user.uid.equals(EMChatManager.getInstance().getCurrentUser()), 30000);
		// A per-user flag, so a second user on the same device registers again.
		assertTrue(SharedPreferenceUtil.getInstance(app).getBoolean("huanxin_is_register" + user.uid));

		// a later start logs in directly (the IM account is already there)
		EMChatManager.getInstance().logout();
		start();
		ServerHarness.idleUntil(() -> user.uid.equals(EMChatManager.getInstance().getCurrentUser()), 30000);
	}

	@Test
	public void updateFromLoginReplyDownloadsWithNotification() throws Exception {
		// a real login reply (old version 211) carries the update url
		HttpRequest.login(app, "", "86", user.phone, user.md5Password);
		// Waits for the reply to be handled before the screen starts, since the screen reads
		// UPDATE_URL.
		ServerHarness.idleUntil(() -> Common.getInstance().UPDATE_URL.length() > 0, 30000);
		MainActivity main = start();
		assertUpdateDownloads(main, R.string.version_update);
	}

	/**
	 * The update dialog (title titleRes) comes within a second (MainActivity) or with the server's reply
	 * (checkversion); its positive button downloads the stub server's update file with a custom_dialog
	 * notification, then asks to install it.
	 */
	static void assertUpdateDownloads(android.app.Activity activity, int titleRes) throws Exception {
		// Advances 1.1 s, past the one-second delay after which MainActivity shows its dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		String title = activity.getString(titleRes);
		ServerHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && title.equals(
				String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 30000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) activity.getApplicationContext()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// one task at a time: the small download may complete (and cancel the notification) within one idle()
		for (int i = 0; i < 20 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			// Runs at most 20 single tasks, because a full idle() could finish the download and
			// cancel the notification before it is seen.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(R.layout.custom_dialog, shown.get(0).contentView.getLayoutId());

		Intent[] install = new Intent[1];
		ServerHarness.idleUntil(() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null,
				30000);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The file's opening text marks it as the stub server's update file.
		assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("Dormelia 2.1.2"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// the worker frees the file's key (the file's name) in LoadTask's run map just after; another
		// download of the same file (the other update test) would wait for that forever
		String key = apk.getName().replace(".apk", "");
		// e.g. "x.apk" gives the key "x".
		ServerHarness.idleUntil(() -> !runningDownloads().containsKey(key), 30000);
	}

	/** LoadTask's static map of running downloads by key (no public view of it). */
	private static java.util.Map<?, ?> runningDownloads() {
		try {
			// The name must match LoadTask's private field. If it is renamed, this fails with
			// AssertionError.
			java.lang.reflect.Field f = LoadTask.class.getDeclaredField("_runTaskMap");
			f.setAccessible(true);
			return (java.util.Map<?, ?>) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the work the start posted to the main looper before the test looks at the screen.
		idle();
		return c.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Text of the latest (custom view) toast, or null. */
	static String toastText() {
		Toast t = ShadowToast.getLatestToast();
		// A plain toast has no custom view and counts here as no toast.
		if (t == null || t.getView() == null) {
			return null;
		}
		return ((TextView) t.getView().findViewById(R.id.message_textview)).getText().toString();
	}

	/** Number of visible badges (BadgeView) with the given text. */
	private static int badges(MainActivity main, String value) {
		int n = 0;
		for (int id : new int[] { R.id.tv_bage, R.id.tv_sider_message }) {
			android.view.ViewGroup frame = (android.view.ViewGroup) main.findViewById(id).getParent();
			// Each badge is taken as child 1 of the frame that holds its anchor view.
			TextView badge = (TextView) frame.getChildAt(1);
			if (badge.getVisibility() == View.VISIBLE && value.equals(badge.getText().toString())) {
				n++;
			}
		}
		return n;
	}

	/** Sends an IM text from one user to another through the stub server's relay. */
	static String imSend(TestUser from, String to, String msgid, String text) throws Exception {
		// The IM password is the md5 of the stored md5, i.e. two rounds of MD5 over PASSWORD.
		String body = "username=" + from.uid + "&password=" + ServerHarness.md5(from.md5Password) + "&to=" + to
				+ "&msgid=" + msgid + "&text=" + URLEncoder.encode(text, "UTF-8") + "&attrs="
				+ URLEncoder.encode("{\"school\":\"101\"}", "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dormelia.im") + "/im/send").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Whether the screen's Baidu client is stopped (the stand-in then refuses a request). */
	private static boolean locationStopped(MainActivity main) {
		try {
			java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mLocationClient");
			f.setAccessible(true);
			// A result of 1 counts as stopped, any other as running.
			return ((com.baidu.location.LocationClient) f.get(main)).requestLocation() == 1;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of this test's user as the stub server keeps it. */
	private Object serverUser(String field) {
		// Read from the server's own state, not through an API call, so no session is needed.
		return ServerHarness.start().api().userState(user.uid).get(field);
	}
}
