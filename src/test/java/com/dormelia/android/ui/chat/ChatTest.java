package com.dormelia.android.ui.chat;

import static com.dormelia.android.ui.ScreenTests.row;
import static com.dormelia.android.ui.ScreenTests.shown;
import static com.dormelia.android.ui.ScreenTests.texts;
import static com.dormelia.android.ui.ScreenTests.toast;
import static com.dormelia.android.ui.ScreenTests.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.ServerHarness.TestUser;
import com.dormelia.android.database.HXMessageWorker;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.MainActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Messages and chat through the Easemob stand-in; the other side writes through the stub server's relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * logIn and every relay request authenticate with this same doubly hashed password.
	 */
	private static final String IM_PASSWORD = ServerHarness.md5(ServerHarness.md5(ServerHarness.PASSWORD));
	private Application app;

	@Before
	public void setUp() {
		ServerHarness.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** A user with an IM account (hxRegister done). */
	private static TestUser imUser() {
		TestUser u = ServerHarness.newUser();
		ServerHarness.call(u, "hxRegister", "uid", u.uid);
		return u;
	}

	/** Logs the app in as u, with the IM login MainActivity would make. */
	private void logIn(TestUser u) {
		ServerHarness.logIn(app, u);
		EMChatManager.getInstance().login(u.uid, IM_PASSWORD, null);
		until(() -> u.uid.equals(EMChatManager.getInstance().getCurrentUser()));
	}

	/** A relay request as user u ("send" or "poll"); the reply text. */
	private static String im(TestUser u, String action, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder("username=" + u.uid + "&password=" + IM_PASSWORD);
		// i + 1 < length drops a trailing key that has no value.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// Values are URL-encoded; keys are sent as given.
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(ServerHarness.start().imUrl() + "/im/" + action)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// For codes of 400 and up, HttpURLConnection gives the body only through getErrorStream;
		// getInputStream would throw. This way a 403 reply can still be read and checked.
		try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
			in.transferTo(reply);
		}
		return reply.toString("UTF-8");
	}

	private static String send(TestUser from, TestUser to, String text) throws Exception {
		// The sender's school travels in attrs; the message list shows it as the sender's name.
		return im(from, "send", "to", to.uid, "msgid", "m" + System.nanoTime(), "text", text, "attrs",
				"{\"school\":\"" + from.school + "\"}");
	}

	private ActivityController<ChatMainActivity> openChat(String uid, int type) {
		Intent intent = ChatMainActivity.skipChatMain(app, uid, type);
		Intent started = shadowOf(app).getNextStartedActivity();
		// filterEquals ignores extras, so the uid and type extras are checked one by one.
		assertTrue(intent.filterEquals(started));
		assertEquals(uid, started.getStringExtra("uid"));
		assertEquals(type, started.getIntExtra(ChatMainActivity.SKIP_READING_TYPE, 0));
		return Robolectric.buildActivity(ChatMainActivity.class, started).setup();
	}

	private static int status(String uid, String fuid) {
		HXMessageWorker worker = new HXMessageWorker(RuntimeEnvironment.getApplication());
		Cursor c = worker.onSelectPage(uid);
		int status = -1;
		// If several rows match, the last one wins; -1 means the conversation has no row.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (fuid.equals(c.getString(c.getColumnIndex(HXMessageWorker.M_FUID)))) {
				status = c.getInt(c.getColumnIndex(HXMessageWorker.M_STATUS));
			}
		}
		c.close();
		worker.onClose();
		return status;
	}

	@Test
	public void messagesListConversationsAndOpenOne() throws Exception {
		TestUser a = ServerHarness.newUser(), b = imUser();
		ServerHarness.logIn(app, a);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> a.uid.equals(EMChatManager.getInstance().getCurrentUser()));
		main.findViewById(R.id.sidebar_message).performClick();
		until(() -> main.findViewById(R.id.tv_empty) != null && shown(main.findViewById(R.id.tv_empty)));
		assertEquals(app.getString(R.string.no_chat_message),
				((TextView) main.findViewById(R.id.tv_empty)).getText().toString());

		assertTrue(send(b, a, "hello A").contains("200"));
		ListView list = main.findViewById(R.id.listview);
		until(() -> row(list, R.id.tv_content, "hello A") != null);
		assertEquals(String.format(app.getString(R.string.chat_notice_from), b.school),
				((TextView) row(list, R.id.tv_content, "hello A").findViewById(R.id.tv_fromname)).getText().toString());
		// Status 0 marks unread, and opening the conversation sets it to 1.
		assertEquals(0, status(a.uid, b.uid));

		list.performItemClick(row(list, R.id.tv_content, "hello A"), 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b.uid, chat.getStringExtra("uid"));
		assertEquals(1, chat.getIntExtra(ChatMainActivity.SKIP_READING_TYPE, 0));
		assertEquals(1, status(a.uid, b.uid));
		// a new message makes the read conversation unread again
		send(b, a, "hello again");
		until(() -> row(list, R.id.tv_content, "hello again") != null);
		assertEquals(0, status(a.uid, b.uid));
	}

	/** Unread conversations come first, the system account's on top. */
	@Test
	public void messagesOrderUnreadFirstSystemOnTop() throws Exception {
		TestUser a = ServerHarness.newUser(), b = imUser(), c = imUser();
		ServerHarness.logIn(app, a);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		until(() -> a.uid.equals(EMChatManager.getInstance().getCurrentUser()));
		main.findViewById(R.id.sidebar_message).performClick();
		until(() -> main.findViewById(R.id.listview) != null);
		ListView list = main.findViewById(R.id.listview);
		send(b, a, "from b");
		until(() -> row(list, R.id.tv_content, "from b") != null);
		send(c, a, "from c");
		until(() -> row(list, R.id.tv_content, "from c") != null);
		// Opening c's conversation marks it read, so c must sort after the unread b.
		list.performItemClick(row(list, R.id.tv_content, "from c"), 0, 0);
		ServerHarness.call(a, "forlove", "uid", a.uid, "for_tel", c.phone, "for_name", "C");
		ServerHarness.call(c, "forlove", "uid", c.uid, "for_tel", a.phone, "for_name", "A");
		until(() -> list.getAdapter().getCount() == 3);
		// Pausing and resuming sorts the list again.
		controller.pause().resume();
		assertEquals(app.getString(R.string.chat_notice_from1) + "|"
				+ String.format(app.getString(R.string.chat_notice_from), b.school) + "|"
				+ String.format(app.getString(R.string.chat_notice_from), c.school), texts(list, R.id.tv_fromname));
		assertEquals("It's a match! You can chat now.|from b|from c", texts(list, R.id.tv_content));
	}

	@Test
	public void chatSendsAndReceives() throws Exception {
		TestUser a = imUser(), b = imUser();
		logIn(a);
		ActivityController<ChatMainActivity> controller = openChat(b.uid, 1);
		ChatMainActivity chat = controller.get();
		assertEquals(b.uid, ChatMainActivity.chatingToUsername);
		ListView list = chat.findViewById(R.id.listview);
		chat.findViewById(R.id.btn_send).performClick();
		// An empty input adds no row.
		assertEquals(0, list.getAdapter().getCount());
		((EditText) chat.findViewById(R.id.et_chat_content)).setText("hi B");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_content)).getText().toString());
		StringBuilder got = new StringBuilder();
		until(() -> {
			try {
				// Each poll may return only part of the queue, so the replies pile up until "hi B"
				// appears.
				return got.append(im(b, "poll")).indexOf("hi B") >= 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(got.toString().contains("\"school\":\"" + a.school + "\""));

		send(b, a, "hi A");
		until(() -> row(list, R.id.tv_chatcontent, "hi A") != null);
		// Received rows have no status view; a sent row hides it once the send succeeds.
		assertNull(row(list, R.id.tv_chatcontent, "hi A").findViewById(R.id.msg_status));
		assertFalse(shown(row(list, R.id.tv_chatcontent, "hi B").findViewById(R.id.msg_status)));
		assertNull(toast());

		// While the chat is shown its peer's messages are not stored as a conversation.
		List<EMMessage> all = EMChatManager.getInstance().getConversation(b.uid).getAllMessages();
		EMMessage received = all.get(all.size() - 1);
		// While this chat is shown, chatingToUsername is b, and addHxMessga stores nothing. After
		// pause it is cleared and the same message is stored.
		DataModel.addHxMessga(app, received);
		assertTrue(DataModel.getFromLocalHXMessage(app, a.uid).isEmpty());
		controller.pause();
		assertNull(ChatMainActivity.chatingToUsername);
		DataModel.addHxMessga(app, received);
		assertEquals("hi A", DataModel.getFromLocalHXMessage(app, a.uid).get(0).getContent());
	}

	/** Removing the peer blocks it; a blocked chat is refused; a message the relay refuses is marked. */
	@Test
	public void chatRemovesPeerAndShowsRefusals() throws Exception {
		TestUser a = imUser(), b = imUser(), c = imUser();
		logIn(a);
		ChatMainActivity chat = openChat(b.uid, 1).get();
		chat.onBackPressed();
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		quit.findViewById(R.id.btn_quit_button1).performClick();
		until(chat::isFinishing);
		assertEquals(app.getString(R.string.operate_success), toast());
		// After removal the relay refuses b's messages with 403.
		assertTrue(send(b, a, "still there?").contains("\"status\":403"));

		ChatMainActivity again = openChat(b.uid, 1).get();
		until(() -> !again.findViewById(R.id.et_chat_content).isEnabled());
		assertEquals("You cannot chat with this user", toast());
		assertFalse(again.findViewById(R.id.btn_send).isEnabled());

		ChatMainActivity withC = openChat(c.uid, 1).get();
		// c removes a only after the chat is open, so the block shows up only when sending.
		ServerHarness.call(c, "hxremove", "uid", c.uid, "remove_uid", a.uid, "type", "1");
		((EditText) withC.findViewById(R.id.et_chat_content)).setText("hello?");
		withC.findViewById(R.id.btn_send).performClick();
		ListView list = withC.findViewById(R.id.listview);
		until(() -> shown(row(list, R.id.tv_chatcontent, "hello?").findViewById(R.id.msg_status)));
		assertEquals(app.getString(R.string.send_fail), toast());
	}

	/** The system account's chat shows its notices read-only and leaves without asking. */
	@Test
	public void systemChatIsReadOnly() throws Exception {
		TestUser a = imUser(), c = imUser();
		logIn(a);
		ServerHarness.call(a, "forlove", "uid", a.uid, "for_tel", c.phone, "for_name", "C");
		ServerHarness.call(c, "forlove", "uid", c.uid, "for_tel", a.phone, "for_name", "A");
		// The match notice arrives as a single message in conversation "10000".
		until(() -> EMChatManager.getInstance().getConversation("10000").getAllMessages().size() == 1);
		ChatMainActivity chat = openChat("10000", 2).get();
		assertFalse(shown(chat.findViewById(R.id.bar_bottom)));
		assertEquals(app.getString(R.string.chat_notice_from1),
				((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(row((ListView) chat.findViewById(R.id.listview), R.id.tv_chatcontent,
				"It's a match! You can chat now.") != null);
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		// Leaving this chat opens no quit dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
