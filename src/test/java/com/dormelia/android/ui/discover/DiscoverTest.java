package com.dormelia.android.ui.discover;

import static com.dormelia.android.ui.ScreenTests.row;
import static com.dormelia.android.ui.ScreenTests.shown;
import static com.dormelia.android.ui.ScreenTests.toast;
import static com.dormelia.android.ui.ScreenTests.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.ServerHarness.TestUser;
import com.dormelia.android.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Discover: the two entries, confessions (forlove) and matches (makeTogether) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	private Application app;

	/** The contact picked in the address book: "Lily", 138-0000-0000. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c;
			if (uri.getPath().startsWith("/data")) {
				c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE });
				c.addRow(new Object[] { "138-0000-0000", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
			} else {
				c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { 7, "Lily", 1 });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		ServerHarness.start();
		app = RuntimeEnvironment.getApplication();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks the contact through the address book for the request code the tap started. */
	private static void pickContact(Activity a, int iconId) {
		a.findViewById(iconId).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
	}

	@Test
	public void discoverEntriesOpenMatchAndExpress() {
		ServerHarness.logIn(app, ServerHarness.newUser());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.sidebar_discover).performClick();
		until(() -> main.findViewById(R.id.ll_discover_match) != null);
		main.findViewById(R.id.ll_discover_match).performClick();
		assertEquals(DiscoverMatchMain.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.ll_discover_express).performClick();
		assertEquals(DiscoverExpressMain.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expressIsSentAndAgreed() {
		TestUser a = ServerHarness.newUser(), b = ServerHarness.newUser();
		ServerHarness.logIn(app, a);
		DiscoverExpressMain mine = Robolectric.buildActivity(DiscoverExpressMain.class).setup().get();
		until(() -> shown(mine.findViewById(R.id.ll_express)));
		mine.findViewById(R.id.btn_discover_express).performClick();
		DiscoverExpressSend send = Robolectric.buildActivity(DiscoverExpressSend.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		type(send, R.id.et_name, "Bea");
		type(send, R.id.et_phone, b.phone);
		type(send, R.id.et_know, "The library");
		send.findViewById(R.id.btn_submit).performClick();
		until(send::isFinishing);
		assertEquals(app.getString(R.string.discover_express_send_success), toast());

		ServerHarness.logIn(app, b);
		DiscoverExpressMain theirs = Robolectric.buildActivity(DiscoverExpressMain.class).setup().get();
		ListView list = theirs.findViewById(R.id.listview);
		String forMe = app.getString(R.string.discover_express_forme);
		until(() -> row(list, R.id.tv_name, forMe) != null);
		row(list, R.id.tv_name, forMe).findViewById(R.id.tv_status2).performClick();
		until(() -> shown(row(list, R.id.tv_name, forMe).findViewById(R.id.tv_status1)));
		assertEquals(app.getString(R.string.operate_success), toast());
		assertTrue(ServerHarness.call(a, "forlovelist", "uid", a.uid).contains("\"for_status\":1"));
		// the matched row chats with the sender
		row(list, R.id.tv_name, forMe).findViewById(R.id.tv_status1).performClick();
		assertEquals(a.uid, shadowOf(theirs).getNextStartedActivity().getStringExtra("uid"));
	}

	/** Two who name each other are matched at once; a refused one says so; the sender has no buttons and waits. */
	@Test
	public void expressListShowsMatchedRefusedAndWaiting() {
		TestUser a = ServerHarness.newUser(), b = ServerHarness.newUser(), c = ServerHarness.newUser();
		ServerHarness.call(a, "forlove", "uid", a.uid, "for_tel", b.phone, "for_name", "Bea");
		ServerHarness.call(c, "forlove", "uid", c.uid, "for_tel", b.phone, "for_name", "Bea");
		ServerHarness.call(b, "forlove", "uid", b.uid, "for_tel", a.phone, "for_name", "Al");
		String c2b = ServerHarness.call(b, "forlovelist", "uid", b.uid).replaceAll(".*\"id\":(\\d+),[^}]*\"for_status\":0.*", "$1");
		ServerHarness.call(b, "loveaffirm", "id", c2b, "uid", b.uid, "status", "2");
		ServerHarness.call(b, "forlove", "uid", b.uid, "for_tel", "13900000000", "for_name", "Nobody");

		ServerHarness.logIn(app, b);
		DiscoverExpressMain main = Robolectric.buildActivity(DiscoverExpressMain.class).setup().get();
		ListView list = main.findViewById(R.id.listview);
		until(() -> list.getAdapter().getCount() == 6);
		String[] contents = { "Nobody", "Al", "Bea", "Bea" };
		boolean[][] states = { { false, false, true }, { true, false, false }, { false, false, true },
				{ true, false, false } };
		row(list, R.id.tv_name, "\u0000");
		for (int i = 0; i < 4; i++) {
			View r = list.getChildAt(i + 1);
			assertTrue(((TextView) r.findViewById(R.id.tv_content)).getText().toString().endsWith(contents[i]));
			assertEquals(states[i][0], shown(r.findViewById(R.id.tv_status1)));
			assertEquals(states[i][1], shown(r.findViewById(R.id.tv_status2)));
			assertEquals(states[i][2], shown(r.findViewById(R.id.tv_status4)));
		}
		assertEquals(app.getString(R.string.discover_express_status4_1),
				((TextView) list.getChildAt(3).findViewById(R.id.tv_status4)).getText().toString());
		// the refused row handed back for the waiting one says it waits
		View waiting = list.getAdapter().getView(1, list.getChildAt(3), list);
		assertEquals(app.getString(R.string.discover_express_status4),
				((TextView) waiting.findViewById(R.id.tv_status4)).getText().toString());
	}

	/** Submit needs phone, answer and text; change cycles the texts, custom clears; a contact fills name and phone. */
	@Test
	public void expressFormChecksFieldsAndTakesContact() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ServerHarness.logIn(app, ServerHarness.newUser());
		DiscoverExpressSend send = Robolectric.buildActivity(DiscoverExpressSend.class).setup().get();
		View submit = send.findViewById(R.id.btn_submit);
		EditText truth = send.findViewById(R.id.et_truth);
		String[] truths = app.getResources().getStringArray(R.array.bury_truth);
		assertEquals(truths[0], truth.getText().toString());
		pickContact(send, R.id.iv_select_contact);
		assertEquals("Lily", ((EditText) send.findViewById(R.id.et_name)).getText().toString());
		assertEquals("13800000000", ((EditText) send.findViewById(R.id.et_phone)).getText().toString());
		assertFalse(submit.isEnabled());
		type(send, R.id.et_know, "Blue");
		assertTrue(submit.isEnabled());
		send.findViewById(R.id.tv_custom).performClick();
		assertFalse(submit.isEnabled());
		for (int i = 1; i <= truths.length; i++) {
			send.findViewById(R.id.tv_change).performClick();
			assertEquals(truths[i % truths.length], truth.getText().toString());
		}
		assertTrue(submit.isEnabled());
	}

	@Test
	public void matchIsSentAndAgreed() {
		TestUser a = ServerHarness.newUser(), b = ServerHarness.newUser();
		ServerHarness.logIn(app, a);
		ActivityController<DiscoverMatchMain> list1 = Robolectric.buildActivity(DiscoverMatchMain.class).setup();
		DiscoverMatchMain mine = list1.get();
		until(() -> shown(mine.findViewById(R.id.ll_match_main)));
		mine.findViewById(R.id.btn_discover_match).performClick();
		IntentForResult form = shadowOf(mine).getNextStartedActivityForResult();
		list1.pause();
		DiscoverMatchMain send = Robolectric.buildActivity(DiscoverMatchMain.class, form.intent).setup().get();
		type(send, R.id.et_name1, "Al");
		type(send, R.id.et_phone1, a.phone);
		type(send, R.id.et_name2, "Bea");
		type(send, R.id.et_phone2, b.phone);
		send.findViewById(R.id.btn_submit).performClick();
		until(send::isFinishing);
		assertEquals(app.getString(R.string.discover_match_send_success), toast());
		shadowOf(mine).receiveResult(form.intent, shadowOf(send).getResultCode(), null);
		list1.resume();
		ListView list = mine.findViewById(R.id.listview);
		String my = app.getString(R.string.discover_match_my);
		until(() -> row(list, R.id.tv_name, my) != null);
		View r = row(list, R.id.tv_name, my);
		assertEquals(app.getString(R.string.discover_match_waiting_status),
				((TextView) r.findViewById(R.id.tv_f_status3)).getText().toString());
		assertFalse(shown(r.findViewById(R.id.tv_f_status1)) || shown(r.findViewById(R.id.tv_m_status3)));

		ServerHarness.logIn(app, b);
		DiscoverMatchMain theirs = Robolectric.buildActivity(DiscoverMatchMain.class).setup().get();
		ListView list2 = theirs.findViewById(R.id.listview);
		String forMe = app.getString(R.string.discover_match_for);
		until(() -> row(list2, R.id.tv_name, forMe) != null);
		row(list2, R.id.tv_name, forMe).findViewById(R.id.tv_f_status1).performClick();
		String agreed = app.getString(R.string.discover_match_agree_status);
		until(() -> agreed.equals(((TextView) row(list2, R.id.tv_name, forMe).findViewById(R.id.tv_f_status3))
				.getText().toString()));
		assertEquals(app.getString(R.string.operate_success), toast());
		assertTrue(ServerHarness.call(a, "togetherList", "uid", a.uid).contains("\"for_status\":1"));
	}

	/** Submit needs both phones and the reason; a contact fills its pair; the server's refusal keeps the form. */
	@Test
	public void matchFormChecksFieldsAndShowsRefusal() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ServerHarness.logIn(app, ServerHarness.newUser());
		DiscoverMatchMain send = Robolectric.buildActivity(DiscoverMatchMain.class,
				new Intent(app, DiscoverMatchMain.class).putExtra(DiscoverMatchMain.MATCH_SEND, true)).setup().get();
		View submit = send.findViewById(R.id.btn_submit);
		pickContact(send, R.id.iv_select_contact2);
		assertEquals("Lily", ((EditText) send.findViewById(R.id.et_name2)).getText().toString());
		assertEquals("13800000000", ((EditText) send.findViewById(R.id.et_phone2)).getText().toString());
		assertFalse(submit.isEnabled());
		type(send, R.id.et_name1, "Max");
		type(send, R.id.et_phone1, "13811111111");
		assertTrue(submit.isEnabled());
		send.findViewById(R.id.tv_custom).performClick();
		assertFalse(submit.isEnabled());
		send.findViewById(R.id.tv_change).performClick();
		assertEquals(app.getResources().getStringArray(R.array.bury_match)[1],
				((EditText) send.findViewById(R.id.et_truth)).getText().toString());
		submit.performClick();
		until(() -> toast() != null);
		assertEquals("One of the two phone numbers must be yours, the other someone else's", toast());
		assertFalse(send.isFinishing());
	}
}
