package com.dormelia.android.ui.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.ServerHarness.TestUser;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.been.Topic;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.MainActivity;
import com.dormelia.android.ui.chat.ChatMainActivity;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.ui.login.LoginJobsTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The hall's jobs run as a user runs them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HallTest {

	@Before
	public void setUp() {
		ServerHarness.start();
	}

	/** Waits for the condition; the looper clock moves on too, so delayed messages run. */
	static void idle(BooleanSupplier condition) {
		// Each poll advances the main looper by 50 ms, so postDelayed messages fire; the wait
		// fails after 30000 ms.
		ServerHarness.idleUntil(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 30000);
	}

	/**
	 * A list with header or footer views wraps its adapter; unwrapping it makes positions count
	 * only the data items, not the extra rows.
	 */
	static ListAdapter data(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Position in the list's data of the secret with this text, or -1. */
	static int find(ListView lv, String content) {
		for (int i = 0; i < data(lv).getCount(); i++) {
			Object o = data(lv).getItem(i);
			if (o instanceof Mimi && content.equals(((Mimi) o).getContent())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the new secret's id from the publish reply.
	 */
	public static long publish(TestUser u, String content, int topic) throws Exception {
		return new JSONObject(ServerHarness.call(u, "publish", "uid", u.uid, "sid", u.sid, "content", content,
				"background", "##background_big_05", "topic_id", String.valueOf(topic))).getLong("id");
	}

	/**
	 * Toasts here use a custom view, so the text is read from its message_textview. This throws if
	 * no toast has been shown yet; callers that may run before one check getLatestToast first.
	 */
	static String lastToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_textview)).getText()
				.toString();
	}

	/**
	 * Logs in first, so MainActivity opens as this user.
	 */
	static MainActivity hall(TestUser u) {
		ServerHarness.logIn(RuntimeEnvironment.getApplication(), u);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Searches only under ll_content, which holds the list of the tab now shown.
	 */
	static ListView shownList(Activity a) {
		return (ListView) a.findViewById(R.id.ll_content).findViewById(R.id.listview);
	}

	/** The three tabs load their lists; the chosen title is coloured; topics open. */
	@Test
	public void hallTabsLoadSchoolHotAndTopicLists() throws Exception {
		TestUser u = ServerHarness.newUser("202");
		String text = "hall tabs " + System.nanoTime();
		// Published 0, 1, 2 in that order; the feed is newest first, so text + 2 is at position 0
		// and text + 0 at position 2.
		for (int i = 0; i < 3; i++) {
			publish(u, text + i, 0);
		}
		MainActivity main = hall(u);
		ListView school = shownList(main);
		idle(() -> find(school, text + 2) == 0);
		assertEquals(text + 0, ((Mimi) data(school).getItem(2)).getContent());

		TextView hot = (TextView) main.findViewById(R.id.tv_hall_title_hot);
		hot.performClick();
		int focus = main.getResources().getColor(R.color.hall_title_font_focus);
		assertEquals(focus, hot.getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.hall_title_font),
				((TextView) main.findViewById(R.id.tv_hall_title_xiaonei)).getCurrentTextColor());
		ListView hotList = shownList(main);
		idle(() -> data(hotList).getCount() > 3);
		assertTrue(((Mimi) data(hotList).getItem(1)).isCommon());
		assertNotNull(data(hotList).getView(1, null, hotList).findViewById(R.id.btn_common_self));

		main.findViewById(R.id.tv_hall_title_friend).performClick();
		ListView topics = shownList(main);
		idle(() -> data(topics).getCount() >= 4);
		Topic first = (Topic) data(topics).getItem(0);
		data(topics).getView(0, null, topics).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicSecretListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(first.getId(), open.getIntExtra(TopicSecretListActivity.TOPIC_ID, 0));
	}

	/** Each share row of the hot list writes from its own item. */
	@Test
	public void hotShareRowsUseTheirOwnItem() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Mimi> shares = new ArrayList<Mimi>();
		for (String text : new String[] { "first share", "second share" }) {
			Mimi m = new Mimi();
			m.setCommon(true);
			m.setContent(text);
			shares.add(m);
		}
		HotMimiAdapter adapter = new HotMimiAdapter(a, a.getLayoutInflater(), shares, shares, null);
		// The second row is built before the first is clicked, so a row that read the last item
		// built would send "second share".
		View first = adapter.getView(0, null, null);
		adapter.getView(1, null, null);
		first.findViewById(R.id.btn_common_self).performClick();
		assertEquals("first share", shadowOf(a).getNextStartedActivity().getStringExtra("topic_content"));
	}

	/** A long feed lets go of the rows scrolled far past and builds one again from its item. */
	@Test
	public void feedLetsGoOfRowsScrolledFarPast() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Mimi> feed = new ArrayList<Mimi>();
		for (int i = 0; i < 20; i++) {
			Mimi m = new Mimi();
			m.setContent("card " + i);
			m.setBack_url("##background_big_05");
			feed.add(m);
		}
		MimiAdapter adapter = new MimiAdapter(a, a.getLayoutInflater(), feed, null, 1);
		// After all 20 rows are built, asking for row 0 again gives a new view, filled again from
		// its item.
		View first = adapter.getView(0, null, null);
		for (int i = 1; i < feed.size(); i++) {
			adapter.getView(i, null, null);
		}
		View again = adapter.getView(0, null, null);
		assertNotSame(first, again);
		assertEquals("card 0", ((TextView) again.findViewById(R.id.tv_item_content)).getText().toString());
	}

	/** Scrolls the shown feed to its end as the user would; the view then asks for more. */
	static void scrollToEnd(Activity a) {
		ListView lv = shownList(a);
		// The feed view, the first child of ll_content, is the list's scroll listener, so it is
		// called directly.
		AbsListView.OnScrollListener view = (AbsListView.OnScrollListener) ((ViewGroup) a
				.findViewById(R.id.ll_content)).getChildAt(0);
		// Two more than the data count, for the XListView's header and footer rows. Reporting
		// every row visible with the last one at the end, then going idle, is what makes the feed
		// ask for the next page.
		int rows = data(lv).getCount() + 2;
		view.onScroll(lv, 0, rows, rows);
		view.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A feed: first page, load-more of the page the reply named, no more data, pull refresh, cache. */
	@Test
	public void feedPagesRefreshesAndShowsCachedFirstPage() throws Exception {
		// A school with no secrets yet, so the feed holds only these 11: a first page of 10,
		// newest first, then a second page of one.
		TestUser u = ServerHarness.newUser(quietSchool());
		String page = "page " + System.nanoTime() + " ";
		for (int i = 0; i < 11; i++) {
			publish(u, page + i, 0);
		}
		MainActivity main = hall(u);
		ListView lv = shownList(main);
		idle(() -> data(lv).getCount() == 10 && find(lv, page + 10) == 0);
		assertEquals(View.GONE, main.findViewById(R.id.tv_empty).getVisibility());
		scrollToEnd(main);
		idle(() -> data(lv).getCount() == 11);
		assertEquals(page + 0, ((Mimi) data(lv).getItem(10)).getContent());
		scrollToEnd(main);
		// Asking past the last page loads nothing and only shows a toast.
		assertEquals(main.getString(R.string.no_more_data), lastToast());
		((XListView) lv).startRefresh();
		idle(() -> data(lv).getCount() == 10);

		// A new hall shows the cached first page before any reply.
		main.findViewById(R.id.sidebar_hall).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, find(shownList(main), page + 10));
		assertEquals(10, data(shownList(main)).getCount());
	}

	/** A school without secrets shows tv_empty. */
	@Test
	public void emptySchoolFeedShowsEmptyText() {
		MainActivity main = hall(ServerHarness.newUser(quietSchool()));
		View empty = main.findViewById(R.id.tv_empty);
		idle(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, data(shownList(main)).getCount());
	}

	/** A school with no secrets yet on the server (the feed tests need one of their own). */
	static String quietSchool() {
		// Searches cities 6 down to 1 for a school whose first-page reply contains exactly
		// "\"lists\":[]". Throws AssertionError if every school has secrets.
		TestUser probe = ServerHarness.newUser();
		for (int city = 6; city > 0; city--) {
			for (String sid : ServerHarness.start().api().schoolIds(String.valueOf(city))) {
				if (ServerHarness.call(probe, "contentlist", "uid", probe.uid, "type", "1", "sid", sid, "page", "1")
						.contains("\"lists\":[]")) {
					return sid;
				}
			}
		}
		throw new AssertionError("every school has secrets");
	}

	static boolean sameDrawable(Drawable d, int res) {
		// Drawables loaded from one resource share a ConstantState, so this matches the resource
		// even when the view holds a different instance. A null drawable never matches.
		return d != null && d.getConstantState() == RuntimeEnvironment.getApplication().getDrawable(res)
				.getConstantState();
	}

	/** The secret and its reviews as the server has them now. */
	static JSONObject onServer(TestUser u, long id) {
		try {
			// JSONException is rethrown unchecked so this can be called inside the BooleanSupplier
			// lambdas passed to idle.
			return new JSONObject(ServerHarness.call(u, "reviewlist", "uid", u.uid, "mimi_id", String.valueOf(id),
					"fromtype", "1", "page", "1"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static View popupButton(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(id);
	}

	/** Like, the more popup (report, share, message, remove) and a tap on a row. */
	@Test
	public void secretRowLikesReportsSharesChatsOpensAndRemoves() throws Exception {
		TestUser u = ServerHarness.newUser("103");
		String text = "row " + System.nanoTime();
		long id = publish(u, text, 0);
		MainActivity main = hall(u);
		ListView lv = shownList(main);
		idle(() -> find(lv, text) >= 0);
		View row = data(lv).getView(find(lv, text), null, lv);
		TextView love = (TextView) row.findViewById(R.id.tv_item_love);
		love.performClick();
		// The count and the red icon change on the tap itself; the server's praise is polled
		// afterwards.
		assertEquals("1", love.getText().toString());
		assertTrue(sameDrawable(love.getCompoundDrawables()[0], R.drawable.secret_love_count_red_icon));
		idle(() -> onServer(u, id).optJSONObject("lists").optInt("praise") == 1);

		row.findViewById(R.id.tv_item_more).performClick();
		popupButton(R.id.btn_report).performClick();
		idle(() -> ShadowToast.getLatestToast() != null
				&& lastToast().equals(main.getString(R.string.review_operate_title_report_success)));

		row.findViewById(R.id.tv_item_more).performClick();
		popupButton(R.id.btn_share).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ll_weixin));

		row.findViewById(R.id.tv_item_more).performClick();
		popupButton(R.id.btn_message).performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(u.uid, chat.getStringExtra("uid"));

		row.performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SecretDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getLongExtra(SecretDetail.SECRET_ID, 0));
		assertEquals(u.uid, detail.getStringExtra(SecretDetail.SECRET_UID));

		row.findViewById(R.id.tv_item_more).performClick();
		popupButton(R.id.btn_remove).performClick();
		// The row leaves the list on the tap, before the server has answered.
		assertEquals(-1, find(lv, text));
		idle(() -> onServer(u, id).optInt("error") == 100001);
	}

	/** A topic's secrets list, and title_add writes into that topic. */
	@Test
	public void topicListsItsSecretsAndAddsToIt() throws Exception {
		TestUser u = ServerHarness.newUser("501");
		String text = "topic " + System.nanoTime();
		publish(u, text, 3);
		ServerHarness.logIn(RuntimeEnvironment.getApplication(), u);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Topic topic = new Topic();
		topic.setId(3);
		topic.setContent("The exam I should have failed");
		TopicSecretListActivity.startToTopicScretList(host, topic);
		TopicSecretListActivity list = Robolectric.buildActivity(TopicSecretListActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("#The exam I should have failed#",
				((TextView) list.findViewById(R.id.tv_topic_comtent)).getText().toString());
		ListView lv = (ListView) list.findViewById(R.id.listview);
		idle(() -> find(lv, text) == 0);
		list.findViewById(R.id.title_add).performClick();
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(SendSecret.class.getName(), send.getComponent().getClassName());
		assertEquals(3, send.getIntExtra("topic_id", 0));
		assertEquals(topic.getContent(), send.getStringExtra("topic_content"));
	}

	static String review(TestUser u, long id, String content) {
		return ServerHarness.call(u, "review", "uid", u.uid, "mimi_id", String.valueOf(id), "sid", u.sid,
				"content", content);
	}

	/** Opens SecretDetail the way the lists do, for a secret as the server lists it. */
	static SecretDetail detail(TestUser viewer, long id) throws Exception {
		ServerHarness.logIn(RuntimeEnvironment.getApplication(), viewer);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject lists = onServer(viewer, id).optJSONObject("lists");
		// A secret the server no longer lists gives no "lists", so an empty Mimi carrying only the
		// id is opened.
		Mimi mimi = lists == null ? new Mimi() : DataModel.paramMimi(lists);
		mimi.setId(id);
		// Starts the screen through startToSecretDetail and builds it from the intent that call
		// sent, as the lists do.
		SecretDetail.startToSecretDetail(host, mimi, 1);
		return Robolectric.buildActivity(SecretDetail.class, shadowOf(host).getNextStartedActivity()).setup()
				.get();
	}

	/** Reviews by floor, sending (not an empty one), likes, report, remove, chat. */
	@Test
	public void secretDetailReviewsLikesReportsRemovesAndChats() throws Exception {
		TestUser a = ServerHarness.newUser("401"), b = ServerHarness.newUser("401");
		long id = publish(a, "detail " + System.nanoTime(), 0);
		review(b, id, "first floor");
		SecretDetail d = detail(a, id);
		ListView lv = (ListView) d.findViewById(R.id.listview);
		idle(() -> data(lv).getCount() == 1);
		// Position 1 of the full adapter: position 0 is the secret's header row, so the first
		// review is row 1 while the data count is 1.
		View row1 = lv.getAdapter().getView(1, null, lv);
		assertTrue(((TextView) row1.findViewById(R.id.tv_build)).getText().toString()
				.startsWith("1" + d.getString(R.string.building)));

		EditText et = (EditText) d.findViewById(R.id.et_review);
		// Whitespace only: no progress dialog appears, so nothing is sent.
		et.setText("   ");
		d.findViewById(R.id.btn_send).performClick();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		et.setText("second floor");
		d.findViewById(R.id.btn_send).performClick();
		idle(() -> data(lv).getCount() == 2);
		assertEquals(d.getString(R.string.publish_success_review), lastToast());

		d.findViewById(R.id.tv_item_love).performClick();
		// row1 was built before the second review arrived and still likes the first review, which
		// is reviewlist index 0 on the server.
		row1.findViewById(R.id.iv_love).performClick();
		idle(() -> onServer(a, id).optJSONObject("lists").optInt("praise") == 1
				&& onServer(a, id).optJSONArray("reviewlist").optJSONObject(0).optInt("praise") == 1);

		lv.performItemClick(row1, 1, 0);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(() -> lastToast().equals(d.getString(R.string.review_operate_title_report_success)));

		// The second review is row 2; item 2 of its dialog removes it, and the list drops it at
		// once.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(1, data(lv).getCount());
		idle(() -> onServer(a, id).optJSONArray("reviewlist").length() == 1);

		d.findViewById(R.id.title_more).performClick();
		Intent chat = shadowOf(d).getNextStartedActivity();
		assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(a.uid, chat.getStringExtra("uid"));
	}

	/** A review the network loses takes its progress dialog away. */
	@Test
	public void reviewLostOnTheNetworkClosesItsDialog() throws Exception {
		TestUser a = ServerHarness.newUser("401");
		SecretDetail d = detail(a, publish(a, "lost " + System.nanoTime(), 0));
		((EditText) d.findViewById(R.id.et_review)).setText("lost review");
		LoginJobsTest.offline(() -> {
			d.findViewById(R.id.btn_send).performClick();
			// The send shows a progress dialog; the lost request must dismiss it.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			idle(() -> !ShadowDialog.getLatestDialog().isShowing());
		});
	}

	/** A secret the server no longer has: the list says so, a review closes the screen, no chat without its author. */
	@Test
	public void removedSecretShowsNotExistAndCloses() throws Exception {
		TestUser a = ServerHarness.newUser("401");
		long id = publish(a, "gone", 0);
		SecretDetail d = detail(a, id);
		// The secret is removed on the server after the screen opened, so the screen still holds
		// it when the review is sent.
		ServerHarness.call(a, "remove", "uid", a.uid, "type", "1", "id", String.valueOf(id));
		((EditText) d.findViewById(R.id.et_review)).setText("too late");
		d.findViewById(R.id.btn_send).performClick();
		idle(d::isFinishing);
		assertEquals(d.getString(R.string.mimi_not_exist), lastToast());

		SecretDetail missing = detail(a, id);
		ListView lv = (ListView) missing.findViewById(R.id.listview);
		// Row 0 is the secret's header, which carries the error text.
		TextView error = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_show_error);
		idle(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(missing.getString(R.string.secret_detail_review_error), error.getText().toString());
		missing.findViewById(R.id.title_more).performClick();
		// With no author loaded, title_more starts no chat.
		assertNull(shadowOf(missing).getNextStartedActivity());
	}

	static SendSecret send(TestUser u, int topicId, String topic) {
		ServerHarness.logIn(RuntimeEnvironment.getApplication(), u);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendSecret.class);
		// Without a topic no extras are added, and the question bar stays GONE.
		if (topic != null) {
			intent.putExtra("topic_id", topicId);
			intent.putExtra("topic_content", topic);
		}
		return Robolectric.buildActivity(SendSecret.class, intent).setup().get();
	}

	/** Text with its count, a template, a topic; it then shows in the school feed and topic. */
	@Test
	public void sendSecretWithTemplateIntoTopicShowsInFeeds() throws Exception {
		TestUser u = ServerHarness.newUser("102");
		String text = "sent " + System.nanoTime();
		SendSecret s = send(u, 2, "What I really think of my roommate");
		assertEquals("#What I really think of my roommate#",
				((TextView) s.findViewById(R.id.bar_question)).getText().toString());
		((EditText) s.findViewById(R.id.secret_content)).setText(text);
		assertEquals(String.valueOf(text.length()),
				((TextView) s.findViewById(R.id.tv_content_count)).getText().toString());
		s.findViewById(R.id.btn_send1).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.bar_tempelate).getVisibility());
		GridView grid = (GridView) s.findViewById(R.id.gv_tempelate_item);
		// Template position 3 sets background_big_03, which is published as "##background_big_03".
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		assertTrue(sameDrawable(((ImageView) s.findViewById(R.id.secret_tmp)).getDrawable(),
				R.drawable.background_big_03));
		s.findViewById(R.id.btn_publish).performClick();
		idle(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(s.getString(R.string.publish_success), lastToast());
		assertTrue(s.isFinishing());

		ListView feed = shownList(hall(u));
		idle(() -> find(feed, text) == 0);
		assertEquals("##background_big_03", ((Mimi) data(feed).getItem(0)).getBack_url());
		JSONObject topic = new JSONObject(ServerHarness.call(u, "topicdetails", "uid", u.uid, "topic_id", "2",
				"page", "1"));
		assertEquals(text, topic.getJSONArray("lists").getJSONObject(0).getString("content"));
	}

	/** A picture from the phone is uploaded first; a failed upload and an empty text are refused. */
	@Test
	public void sendSecretUploadsPickedPictureAndRefusesEmptyOrFailedUpload() throws Exception {
		TestUser u = ServerHarness.newUser("102");
		SendSecret s = send(u, 0, null);
		assertEquals(View.GONE, s.findViewById(R.id.bar_question).getVisibility());
		s.findViewById(R.id.btn_publish).performClick();
		assertEquals(s.getString(R.string.publish_tips), lastToast());
		assertFalse(s.isFinishing());

		File png = File.createTempFile("pick", ".png");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// An 8 x 8 PNG in a temp file is the picked picture.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		Files.write(png.toPath(), bytes.toByteArray());
		String text = "picture " + System.nanoTime();
		((EditText) s.findViewById(R.id.secret_content)).setText(text);
		// First a file that does not exist: its upload fails with upload_picture_error and the
		// screen stays open. Then the real PNG uploads, the secret is published with its http URL
		// as the background, and the screen finishes.
		for (File picked : new File[] { new File(png.getPath() + ".missing"), png }) {
			s.findViewById(R.id.btn_send2).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			s.findViewById(R.id.btn_publish).performClick();
			if (!picked.exists()) {
				idle(() -> lastToast().equals(s.getString(R.string.upload_picture_error)));
			}
		}
		idle(s::isFinishing);
		JSONObject mine = new JSONObject(ServerHarness.call(u, "contentlist", "uid", u.uid, "type", "1", "sid",
				u.sid, "page", "1")).getJSONArray("lists").getJSONObject(0);
		assertEquals(text, mine.getString("content"));
		assertTrue(mine.getString("background").startsWith("http"));
	}

	/** A pushed notice loads warnlist, newest first; new and read notices; a tap opens and marks it read. */
	@Test
	public void noticesLoadOpenAndTurnRead() throws Exception {
		TestUser a = ServerHarness.newUser("103"), b = ServerHarness.newUser("103");
		// Two secrets, each with one review by b. The notice screen shows both in one row, with
		// the newer review in slot 1.
		review(b, publish(a, "noticed first", 0), "answered first");
		long id = publish(a, "noticed", 0);
		review(b, id, "someone answered");
		ServerHarness.logIn(RuntimeEnvironment.getApplication(), a);
		// A pending message count and a posted notification: opening the screen must cancel the
		// notification and broadcast MSG_ACTION.
		Common.getInstance().messageCount = 1;
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification());
		NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		assertEquals(0, shadowOf(nm).size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> MainActivity.MSG_ACTION.equals(i.getAction())));
		ListView lv = (ListView) n.findViewById(R.id.listview);
		idle(() -> data(lv).getCount() == 1);
		View row = data(lv).getView(0, null, lv);
		assertEquals("someone answered", ((TextView) row.findViewById(R.id.tv_item_content1)).getText().toString());
		assertEquals("answered first", ((TextView) row.findViewById(R.id.tv_item_content2)).getText().toString());
		// An unread notice's background is not translucent; after the tap, the same row rebuilt
		// shows it translucent.
		assertFalse(sameDrawable(((ImageView) row.findViewById(R.id.iv_bg1)).getDrawable(), R.drawable.translucent));
		row.findViewById(R.id.iv_item_icon1).performClick();
		Intent open = shadowOf(n).getNextStartedActivity();
		assertEquals(id, open.getLongExtra(SecretDetail.SECRET_ID, 0));
		assertTrue(sameDrawable(((ImageView) data(lv).getView(0, null, lv).findViewById(R.id.iv_bg1)).getDrawable(),
				R.drawable.translucent));

		// A second screen has the row before any idle, with slot 2 shown as read.
		NoticeActivity again = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		ListView lv2 = (ListView) again.findViewById(R.id.listview);
		assertTrue(sameDrawable(((ImageView) data(lv2).getView(0, null, lv2).findViewById(R.id.iv_bg2))
				.getDrawable(), R.drawable.translucent));
	}
}
