package com.dormelia.android.ui.school;

import static com.dormelia.android.ui.ScreenTests.idle;
import static com.dormelia.android.ui.ScreenTests.row;
import static com.dormelia.android.ui.ScreenTests.shown;
import static com.dormelia.android.ui.ScreenTests.texts;
import static com.dormelia.android.ui.ScreenTests.toast;
import static com.dormelia.android.ui.ScreenTests.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.ServerHarness.TestUser;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The schools tab: followed and popular schools, search, follow and unfollow against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

	private Application app;

	@Before
	public void setUp() {
		ServerHarness.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Logs u in and builds MainActivity, so preferences a test sets must be in place before this
	 * call; it returns once the Schools list exists and is shown.
	 */
	private MainActivity openSchools(TestUser u) {
		ServerHarness.logIn(app, u);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.sidebar_paper).performClick();
		until(() -> main.findViewById(R.id.pinnedListView) != null && shown(main.findViewById(R.id.pinnedListView)));
		return main;
	}

	/**
	 * Start of the concern reply when exactly one school is followed, e.g. following("202") gives
	 * "yet_count":1,"yet_list":[{"id":"202". It relies on the server writing the keys in this
	 * order.
	 */
	private String following(String name) {
		return String.format("\"yet_count\":1,\"yet_list\":[{\"id\":\"%s\"", name);
	}

	@Test
	public void followSearchAndUnfollowSchools() {
		TestUser u = ServerHarness.newUser();
		SharedPreferenceUtil.getInstance(app).putBoolean("school_tips_first", false);
		MainActivity main = openSchools(u);
		ListView list = main.findViewById(R.id.pinnedListView);
		// Before any search or follow, the hot schools section is the only header.
		assertEquals(app.getString(R.string.hot_school), texts(list, R.id.tv_region_item_title));
		// The tips dialog comes some time after the list, so the test waits for it.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.school_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		((EditText) main.findViewById(R.id.et_search)).setText("tongji");
		main.findViewById(R.id.btn_search).performClick();
		// Header for a search with one hit, e.g. search_school + "(1" + place + ")".
		String results = app.getString(R.string.search_school) + "(1" + app.getString(R.string.place) + ")";
		until(() -> results.equals(texts(list, R.id.tv_region_item_title)));
		row(list, R.id.tv_school_name, "Tongji University").findViewById(R.id.tv_follow).performClick();
		until(() -> texts(list, R.id.tv_region_item_title).startsWith(app.getString(R.string.followed)));
		assertEquals(app.getString(R.string.follow_success), toast());
		// The row is looked up again because the sections changed after the follow.
		TextView follow = row(list, R.id.tv_school_name, "Tongji University").findViewById(R.id.tv_follow);
		assertEquals(app.getString(R.string.followed), follow.getText().toString());
		// The server side agrees: one followed school, id 202.
		assertTrue(ServerHarness.call(u, "concern", "uid", u.uid, "name", "", "sid", u.sid).contains(following("202")));

		// The same button now unfollows.
		follow.performClick();
		until(() -> app.getString(R.string.cancel_follow_success).equals(toast()));
		until(() -> app.getString(R.string.hot_school).equals(texts(list, R.id.tv_region_item_title)));
		assertTrue(ServerHarness.call(u, "concern", "uid", u.uid, "name", "", "sid", u.sid).contains("\"yet_count\":0"));

		// A second visit shows no tips.
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		// The tips dialog is recorded before the revisit, so any newer dialog fails the identity
		// check below.
		main.findViewById(R.id.sidebar_paper).performClick();
		// A different list instance shows that Schools was built again.
		until(() -> main.findViewById(R.id.pinnedListView) != list);
		// This waits longer than the tips delay, so tips that were going to show would have
		// appeared by now.
		idle(2000);
		assertEquals(tips, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The first visit's tips still show when the user has left Schools within that second. */
	@Test
	public void firstVisitTipsShowAfterLeavingSchools() {
		MainActivity main = openSchools(ServerHarness.newUser());
		main.findViewById(R.id.sidebar_discover).performClick();
		// This covers the tips delay after Schools has been left.
		idle(1500);
		assertEquals(app.getString(R.string.school_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A follow the server refuses shows its reason and leaves the sections as they are. */
	@Test
	public void refusedFollowShowsServerMessage() {
		TestUser u = ServerHarness.newUser();
		MainActivity main = openSchools(u);
		ListView list = main.findViewById(R.id.pinnedListView);
		// The server already counts 102 as followed, but the list still offers to follow it, so
		// the click is refused.
		ServerHarness.call(u, "concern_ensure", "uid", u.uid, "type", "1", "school_id", "102");
		row(list, R.id.tv_school_name, "Tsinghua University").findViewById(R.id.tv_follow).performClick();
		until(() -> toast() != null);
		// The toast shows the server's text as it stands.
		assertEquals("You already follow this school", toast());
		assertEquals(app.getString(R.string.hot_school), texts(list, R.id.tv_region_item_title));
	}
}
