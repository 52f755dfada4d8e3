package com.dormelia.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.ServerHarness.TestUser;
import com.dormelia.android.database.MessageWorker;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.ui.common.WebViewActivity;
import com.dormelia.android.ui.hall.HallTest;
import com.dormelia.android.ui.more.AppClassifyActivity;
import com.dormelia.android.ui.more.AppMainActivity;
import com.dormelia.android.ui.more.FeedbackActivity;
import com.dormelia.android.ui.more.ModifyPasswordActivity;
import com.dormelia.android.ui.more.NoticeSettingActivity;
import com.dormelia.android.ui.more.UpdateSchoolActivity;
import com.easemob.chat.EMChatManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * More: MoreFragment's entries, notice settings, school change, password change, feedback
 * and apps, each run through the app's screens against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private Application app;
	private TestUser user;

	@Before
	public void setUp() {
		ServerHarness.start();
		app = RuntimeEnvironment.getApplication();
		user = ServerHarness.newUser();
		ServerHarness.logIn(app, user);
	}

	@Test
	public void moreEntriesOpenTheirScreensAndMarket() {
		MainActivity main = more();
		Object[][] entries = { { R.id.ll_more_notice, NoticeSettingActivity.class },
				{ R.id.ll_more_update_school, UpdateSchoolActivity.class },
				{ R.id.ll_more_pass, ModifyPasswordActivity.class }, { R.id.ll_more_feedback, FeedbackActivity.class },
				{ R.id.ll_app, AppMainActivity.class } };
		for (Object[] e : entries) {
			main.findViewById((Integer) e[0]).performClick();
			// getNextStartedActivity consumes the intent, so each entry is checked against its own
			// click only.
			assertEquals(((Class<?>) e[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.ll_more_market).performClick();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dormelia.android", market.getDataString());

		// with no market app to take it, the tap does nothing
		shadowOf(app).checkActivities(true);
		main.findViewById(R.id.ll_more_market).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void checkVersionOffersTheNewerVersionAndDownloadsIt() throws Exception {
		MainActivity main = more();
		main.findViewById(R.id.ll_more_update).performClick();
		MainActivityTest.assertUpdateDownloads(main, R.string.update_version);
	}

	@Test
	public void checkVersionSaysCurrentWhenServerHasNoNewer() throws Exception {
		MainActivity main = more();
		// setVersion returns the version it replaced; restoring it in finally keeps the
		// newer-version check in this class finding a newer version whatever the run order.
		int was = ServerHarness.start().api().setVersion(211);
		try {
			main.findViewById(R.id.ll_more_update).performClick();
			String current = app.getString(R.string.current_version_new);
			ServerHarness.idleUntil(() -> current.equals(MainActivityTest.toastText()), 30000);
		} finally {
			ServerHarness.start().api().setVersion(was);
		}
	}

	@Test
	public void clearDataAsksThenClearsServerNoticesAndLocalTable() {
		String secret = ServerHarness.call(user, "publish", "uid", user.uid, "sid", user.sid, "content", "mine",
				"background", "##background_big_01", "topic_id", "0");
		// This takes the numeric id from the publish reply. If the reply has no "id" field, or
		// holds a line break, replaceAll leaves the whole reply unchanged.
		String id = secret.replaceAll(".*\"id\":(\\d+).*", "$1");
		TestUser other = ServerHarness.newUser();
		ServerHarness.call(other, "review", "uid", other.uid, "mimi_id", id, "sid", other.sid, "content", "nice");
		MessageWorker worker = new MessageWorker(app);
		// tb_message is seeded directly so the clear action has a local row to remove;
		// localNotices counts that same table.
		worker.onInsert(user.uid, id, "##background_big_01", "nice");
		// The worker is closed before localNotices opens the database file on its own connection.
		worker.onClose();
		assertEquals(1, localNotices());

		MainActivity main = more();
		main.findViewById(R.id.ll_more_clear).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.clear_prompt), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String cleared = app.getString(R.string.clear_success);
		ServerHarness.idleUntil(() -> cleared.equals(MainActivityTest.toastText()), 30000);
		assertEquals(0, localNotices());
		// An empty warnlist shows the review notice was also cleared on the server, not just
		// locally.
		assertTrue(ServerHarness.call(user, "warnlist", "uid", user.uid).contains("\"list\":[]"));
	}

	@Test
	public void logoutClearsLoginLogsImOutAndFinishes() {
		MainActivity main = more();
		// This waits for the IM login first; otherwise getCurrentUser would already be null and
		// the later null check would prove nothing.
		ServerHarness.idleUntil(() -> user.uid.equals(EMChatManager.getInstance().getCurrentUser()), 30000);
		main.findViewById(R.id.ll_more_logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(EMChatManager.getInstance().getCurrentUser());
		assertFalse(SharedPreferenceUtil.getInstance(app).getBoolean("user_auto_login"));
		assertEquals("", SharedPreferenceUtil.getInstance(app).getString("user_pwd"));
		assertTrue(JPushInterface.isPushStopped(app));
	}

	@Test
	public void noticeSwitchesDrivePushSilenceAndImAndAreKeptPerUser() throws Exception {
		Activity a = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
		CheckBox notice = a.findViewById(R.id.cb_notice), dnd = a.findViewById(R.id.cb_dnd),
				message = a.findViewById(R.id.cb_message);
		assertTrue(notice.isChecked());
		assertFalse(dnd.isChecked() || message.isChecked());
		assertFalse(JPushInterface.isPushStopped(app));

		notice.performClick();
		assertTrue(JPushInterface.isPushStopped(app));
		assertEquals(View.GONE, a.findViewById(R.id.ll_all_notice).getVisibility());
		notice.performClick();
		assertFalse(JPushInterface.isPushStopped(app));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_all_notice).getVisibility());
		dnd.performClick();
		// The four values are start hour, start minute, end hour and end minute, as in
		// JPushInterface.setSilenceTime: do-not-disturb means 22:00 to 08:00.
		assertArrayEquals(new int[] { 22, 0, 8, 0 }, JPushInterface.getSilenceTime());

		// message notices off: the Easemob stand-in shows no notification for a new message
		message.performClick();
		ServerHarness.call(user, "hxRegister", "uid", user.uid);
		EMChatManager.getInstance().login(user.uid, ServerHarness.md5(user.md5Password), null);
		TestUser other = ServerHarness.newUser();
		ServerHarness.call(other, "hxRegister", "uid", other.uid);
		assertEquals(0, imNotificationsFor(other, "quiet"));
		// Notices are left off, so the reopened screen must restore an unchecked box from saved
		// state.
		notice.performClick();

		// the same user sees the settings again; turning them back clears silence and shows IM notices
		Activity again = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.cb_notice)).isChecked());
		assertEquals(View.GONE, again.findViewById(R.id.ll_all_notice).getVisibility());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_dnd)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_message)).isChecked());
		((CheckBox) again.findViewById(R.id.cb_dnd)).performClick();
		((CheckBox) again.findViewById(R.id.cb_message)).performClick();
		// Turning do-not-disturb off clears the window to all zeros.
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, JPushInterface.getSilenceTime());
		assertEquals(1, imNotificationsFor(other, "loud"));
		EMChatManager.getInstance().logout();

		// A fresh user gets the defaults, so the settings above were kept for that user only.
		ServerHarness.logIn(app, ServerHarness.newUser());
		Activity fresh = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
		assertTrue(((CheckBox) fresh.findViewById(R.id.cb_notice)).isChecked());
		assertFalse(((CheckBox) fresh.findViewById(R.id.cb_dnd)).isChecked());
	}

	@Test
	public void updateSchoolShowsCurrentSearchesAndChangesSchool() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The school view must finish loading before MainActivity is paused. Resuming it later
		// then shows the hall read again with the new sid.
		ScreenTests.until(() -> Common.getInstance().XIAONIEVIEW_ISLOAD);
		main.pause();
		Activity a = Robolectric.buildActivity(UpdateSchoolActivity.class).setup().get();
		TextView mine = a.findViewById(R.id.tv_myschool);
		ServerHarness.idleUntil(() -> mine.getText().toString().contains("Peking University"), 30000);
		ListView list = a.findViewById(R.id.pinnedListView);
		assertTrue(list.getAdapter().getCount() > 3);

		a.findViewById(R.id.btn_search).performClick();
		// An empty search box gives the hint toast and sends no request.
		assertEquals(app.getString(R.string.start_select_school_hint), MainActivityTest.toastText());
		((EditText) a.findViewById(R.id.et_search)).setText("Oxford");
		a.findViewById(R.id.btn_search).performClick();
		// getCount includes header rows, so 0 means nothing is shown, not even the header that a
		// match brings.
		ServerHarness.idleUntil(() -> list.getCount() == 0, 30000);
		((EditText) a.findViewById(R.id.et_search)).setText("fudan");
		a.findViewById(R.id.btn_search).performClick();
		ServerHarness.idleUntil(() -> list.getAdapter().getCount() == 2, 30000); // header + Fudan

		// Position 0 is the header row.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Fudan University", ((TextView) row.findViewById(R.id.tv_school_name)).getText().toString());
		row.findViewById(R.id.tv_follow).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_school_tips), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = app.getString(R.string.update_success);
		ServerHarness.idleUntil(() -> done.equals(MainActivityTest.toastText()), 30000);
		assertTrue(a.isFinishing());
		// The server is asked with an empty name; its reply's myschool must now be 201.
		assertTrue(ServerHarness.call(user, "schoolupdate", "uid", user.uid, "name", "")
				.contains("\"myschool\":{\"id\":\"201\""));
		// the school feed (XiaoNeiView's contentlist) asks for the sid the app keeps, back in the hall at once
		assertEquals("201", Common.getInstance().getSid(app));
		// A post from a school-201 user has to show in the hall, which proves the feed is read
		// with the new sid.
		HallTest.publish(ServerHarness.newUser("201"), "at Fudan", 0);
		main.resume().get().findViewById(R.id.sidebar_hall).performClick();
		ScreenTests.until(() -> ScreenTests.row((ListView) main.get().findViewById(R.id.ll_content)
				.findViewById(R.id.listview), R.id.tv_item_content, "at Fudan") != null);
	}

	@Test
	public void modifyPasswordRulesServerRefusalAndChange() {
		Activity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		EditText old = a.findViewById(R.id.et_oldpass), new1 = a.findViewById(R.id.et_newpass1),
				new2 = a.findViewById(R.id.et_newpass2);
		View submit = a.findViewById(R.id.btn_submit);
		old.setText("wrong1");
		new1.setText("newpass1");
		new2.setText("short");
		// A five-character confirmation keeps submit disabled. An eight-character one enables it
		// even though it differs; the mismatch is caught only on submit.
		assertFalse(submit.isEnabled());
		new2.setText("newpass2");
		assertTrue(submit.isEnabled());
		submit.performClick();
		assertEquals(app.getString(R.string.more_verify_fail), MainActivityTest.toastText());

		new2.setText("newpass1");
		submit.performClick();
		// The server's refusal text is shown as is, and the screen stays open for another try.
		ServerHarness.idleUntil(() -> "The old password is wrong".equals(MainActivityTest.toastText()), 30000);
		assertFalse(a.isFinishing());

		old.setText(ServerHarness.PASSWORD);
		submit.performClick();
		String done = app.getString(R.string.more_modify_success);
		ServerHarness.idleUntil(() -> done.equals(MainActivityTest.toastText()), 30000);
		assertTrue(a.isFinishing());
		// The stored password is the md5 of the new one; the login below accepts that same hash.
		assertEquals(ServerHarness.md5("newpass1"), SharedPreferenceUtil.getInstance(app).getString("user_pwd"));
		assertTrue(ServerHarness.call(null, "login", "uid", "", "region_code", "86", "phone", user.phone, "password",
				ServerHarness.md5("newpass1")).contains("\"status\":200"));
	}

	@Test
	public void feedbackRefusesBlankSendsTextAndOpensFaq() {
		Activity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = a.findViewById(R.id.et_feedback);
		text.setText("   ");
		a.findViewById(R.id.btn_submit).performClick();
		// Input of spaces only counts as empty, so no progress dialog is opened.
		assertNull(ShadowDialog.getLatestDialog());

		a.findViewById(R.id.ll_common_problem).performClick();
		Intent faq = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
		assertEquals(app.getString(R.string.problem_url), faq.getStringExtra("webview_url"));

		text.setText("The library opens too late");
		a.findViewById(R.id.btn_submit).performClick();
		String done = app.getString(R.string.submit_success);
		ServerHarness.idleUntil(() -> done.equals(MainActivityTest.toastText()), 30000);
		assertTrue(a.isFinishing());
		assertEquals(Collections.singletonList("The library opens too late"),
				ServerHarness.start().api().userState(user.uid).get("feedback"));

		// a refusal shows the server's message and closes the progress dialog
		ServerHarness.call(user, "dropout");
		Activity b = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) b.findViewById(R.id.et_feedback)).setText("Again");
		b.findViewById(R.id.btn_submit).performClick();
		// The refusal after dropout carries the server's message.
		ServerHarness.idleUntil(() -> "Please log in again".equals(MainActivityTest.toastText()), 30000);
		// The progress dialog must be dismissed, not left spinning, after a refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void appKindsListAppsOpenInstalledAndDownloadOthers() throws Exception {
		Activity kinds = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		int[][] rows = { { R.id.ll_app_life, 1 }, { R.id.ll_app_scholar, 2 }, { R.id.ll_app_friends, 3 },
				{ R.id.ll_app_game, 4 }, { R.id.ll_app_amusement, 5 } };
		for (int[] r : rows) {
			kinds.findViewById(r[0]).performClick();
			// The default 0 tells a missing extra apart from types 1 to 5.
			assertEquals(r[1], shadowOf(kinds).getNextStartedActivity().getIntExtra(AppClassifyActivity.APPLIST_TYPE, 0));
		}

		// Pocket Chess is installed (with a launcher activity), Block Puzzle is not
		PackageInfo chess = new PackageInfo();
		chess.packageName = "com.example.chess";
		chess.applicationInfo = new ApplicationInfo();
		chess.applicationInfo.packageName = chess.packageName;
		shadowOf(app.getPackageManager()).installPackage(chess);
		ComponentName launcher = new ComponentName("com.example.chess", "com.example.chess.Main");
		// The ACTION_MAIN/LAUNCHER filter lets a launch intent for the package resolve to Main;
		// the installed package alone does not.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		Intent games = new Intent(app, AppClassifyActivity.class).putExtra(AppClassifyActivity.APPLIST_TYPE, 4);
		Activity a = Robolectric.buildActivity(AppClassifyActivity.class, games).setup().get();
		assertEquals(app.getString(R.string.app_game), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		ListView list = a.findViewById(R.id.listview);
		// apps() leaves out the XListView's header and footer, and counts 0 until the adapter is
		// set.
		ServerHarness.idleUntil(() -> apps(list) == 2, 30000);
		View puzzle = row(list, 0), pocket = row(list, 1);
		assertEquals("Block Puzzle", ((TextView) puzzle.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(app.getString(R.string.download_install), ((TextView) puzzle.findViewById(R.id.btn_download)).getText());
		assertEquals(app.getString(R.string.download_open), ((TextView) pocket.findViewById(R.id.btn_download)).getText());

		pocket.findViewById(R.id.btn_download).performClick();
		assertEquals(launcher, shadowOf(a).getNextStartedActivity().getComponent());

		// Other tests may click Block Puzzle too, so the count is read first and only the increase
		// by one is checked.
		int clicks = puzzleClicks();
		puzzle.findViewById(R.id.btn_download).performClick();
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found.
		ServerHarness.idleUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 30000);
		// This is the MIME type Android's package installer takes.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("Block Puzzle package (stand-in)", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		// appclick was counted on the server
		ServerHarness.idleUntil(() -> puzzleClicks() == clicks + 1, 30000);
	}

	/** Block Puzzle's click count on the server (other tests may click it too). */
	private int puzzleClicks() {
		// [^}]* keeps the match inside Block Puzzle's own JSON object, so another app's click_num
		// is never read. It only works while "name" comes before "click_num" in that object.
		Matcher m = Pattern.compile("\"name\":\"Block Puzzle\"[^}]*\"click_num\":(\\d+)")
				.matcher(ServerHarness.call(user, "applist", "uid", user.uid, "type", "4", "page", "1"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** MainActivity showing the More section. */
	private MainActivity more() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each idle runs the pending fragment work that setup and the sidebar click post.
		idle();
		main.findViewById(R.id.sidebar_more).performClick();
		idle();
		// ll_more_update only exists once the More section is attached.
		assertNotNull(main.findViewById(R.id.ll_more_update));
		return main;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int localNotices() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("dormelia.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY)) {
			return (int) DatabaseUtils.queryNumEntries(db, "tb_message");
		}
	}

	/** Sends an IM message from the other user to this one; the notifications shown once it arrived. */
	private int imNotificationsFor(TestUser from, String text) throws Exception {
		ServerHarness.idleUntil(() -> user.uid.equals(EMChatManager.getInstance().getCurrentUser()), 30000);
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cleared so the count covers this message only.
		nm.cancelAll();
		// A nanoTime-based msgid is unique per call, so getMessage finds this message and no
		// earlier one.
		String msgid = "n" + System.nanoTime();
		MainActivityTest.imSend(from, user.uid, msgid, text);
		ServerHarness.idleUntil(() -> EMChatManager.getInstance().getMessage(msgid) != null, 30000);
		return shadowOf(nm).getAllNotifications().size();
	}

	/** Rows of the XListView's adapter between its header and footer. */
	private static int apps(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// The header count is added so that i = 0 is the first app row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, (ViewGroup) list);
	}
}
