package com.dormelia.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpManage;
import com.dormelia.android.ui.MainActivity;
import com.dormelia.android.ui.common.PinnedSectionedBaseAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The [login] jobs: start, guide, region, login, find password and registration against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private static int nextPhone = 0;
	private Context app;
	private SharedPreferenceUtil prefs;

	@Before
	public void setUp() {
		ServerHarness.start();
		app = RuntimeEnvironment.getApplication();
		prefs = SharedPreferenceUtil.getInstance(app);
		// Every stored account key is cleared, so each test starts as a first run with no account.
		for (String key : new String[] { "user_uid", "user_sid", "user_session", "user_phone", "user_pwd",
				"user_region_code", "user_region_name" }) {
			prefs.putString(key, null);
		}
		prefs.putBoolean("user_auto_login", false);
		// Clearing the shared instance makes the uid checked after login come from this test's
		// login.
		Common.setInstance(null);
	}

	// ------------------------------------------------------------------ start

	@Test
	public void startLogsInWithStoredAccountAndOpensMain() {
		ServerHarness.TestUser u = ServerHarness.newUser();
		store(u.phone, u.md5Password, true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
		assertEquals(u.uid, prefs.getString("user_uid"));
	}

	@Test
	public void startFallsBackToLoginOrGuide() throws Exception {
		ServerHarness.TestUser u = ServerHarness.newUser();
		// The cases run in order of priority: wrong password, offline, auto login off, then no
		// stored account at all.
		store(u.phone, "wrong-password", true);
		assertEquals(LoginActivity.class.getName(), next(startActivity()).getComponent().getClassName());
		assertEquals("Wrong password", toast());

		store(u.phone, u.md5Password, true);
		offline(() -> assertEquals(LoginActivity.class.getName(), next(startActivity()).getComponent().getClassName()));
		assertEquals(app.getString(R.string.net_error), toast());

		// With auto login off, the start screen goes to login without trying the server.
		store(u.phone, u.md5Password, false);
		assertEquals(LoginActivity.class.getName(), next(startActivity()).getComponent().getClassName());

		prefs.putString("user_phone", null);
		prefs.putString("user_pwd", null);
		assertEquals(GuidActivity.class.getName(), next(startActivity()).getComponent().getClassName());
	}

	// ------------------------------------------------------------------ guide

	@Test
	public void guideShowsFourPagesAndOpensRegistrationOrLogin() {
		GuidActivity guid = Robolectric.buildActivity(GuidActivity.class).setup().get();
		ViewPager pager = (ViewPager) guid.findViewById(R.id.guid_list);
		int[] dots = { R.id.tv_tmp1, R.id.tv_tmp2, R.id.tv_tmp3, R.id.tv_tmp4 };
		int[] art = { R.drawable.start_guid_item1, R.drawable.start_guid_item2, R.drawable.start_guid_item3,
				R.drawable.start_guid_item4 };
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			ImageView iv = (ImageView) new GuidItemView(guid, page).findViewById(R.id.iv_item);
			// Only pixel (0, 0) is compared, as a cheap fingerprint of which artwork was loaded.
			assertEquals(pixel(guid.getDrawable(art[page])), pixel(iv.getDrawable()));
			pager.setCurrentItem(page, false);
			for (int d = 0; d < 4; d++) {
				assertEquals(d == page, guid.findViewById(dots[d]).isSelected());
			}
		}
		// Four distinct top-left pixels show the four artworks really differ. Without this, the
		// per-page equality above would also pass if every page showed the same picture.
		assertEquals(4, new HashSet<Integer>(Arrays.asList(pixel(guid.getDrawable(art[0])),
				pixel(guid.getDrawable(art[1])), pixel(guid.getDrawable(art[2])), pixel(guid.getDrawable(art[3])))).size());
		guid.findViewById(R.id.btn_immedia_login).performClick();
		assertEquals(RegisteFirstActivity.class.getName(), next(guid).getComponent().getClassName());
		assertTrue(guid.isFinishing());

		GuidActivity other = Robolectric.buildActivity(GuidActivity.class).setup().get();
		other.findViewById(R.id.tv_haveaccount).performClick();
		assertEquals(LoginActivity.class.getName(), next(other).getComponent().getClassName());
	}

	// ------------------------------------------------------------------ region

	@Test
	public void regionListsHotThenLettersAndReturnsTheTap() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView tvRegion = (TextView) login.findViewById(R.id.tv_region);
		assertEquals("China +86", tvRegion.getText().toString());
		tvRegion.performClick();
		Intent ask = next(login);
		assertEquals(RegionActivity.class.getName(), ask.getComponent().getClassName());

		RegionActivity region = Robolectric.buildActivity(RegionActivity.class, ask).setup().get();
		ListView list = (ListView) region.findViewById(R.id.pinnedListView);
		PinnedSectionedBaseAdapter adapter = (PinnedSectionedBaseAdapter) list.getAdapter();
		assertEquals(app.getString(R.string.hot_countries), headerText(list, 0));
		assertEquals(4, adapter.getCountForSection(0));
		assertEquals("A", headerText(list, 1));
		assertEquals("U", headerText(list, adapter.getSectionCount() - 1));
		clickRow(list, "Japan");
		assertEquals(Activity.RESULT_OK, shadowOf(region).getResultCode());
		Intent result = shadowOf(region).getResultIntent();
		assertEquals("+81", result.getStringExtra(RegionActivity.REGION_CODE));
		assertTrue(region.isFinishing());

		// Feeding the result back to the login screen checks that it updates the region label.
		shadowOf(login).receiveResult(ask, Activity.RESULT_OK, result);
		assertEquals("Japan +81", tvRegion.getText().toString());
	}

	// ------------------------------------------------------------------ login

	@Test
	public void loginStoresAccountAndOpensMain() {
		ServerHarness.TestUser u = ServerHarness.newUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phone, u.phone);
		type(login, R.id.et_pwd, u.password);
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(u.phone, prefs.getString("user_phone"));
		assertEquals(u.md5Password, prefs.getString("user_pwd"));
		assertEquals("+86", prefs.getString("user_region_code"));
		assertEquals("China", prefs.getString("user_region_name"));
		assertTrue(prefs.getBoolean("user_auto_login"));
		assertEquals(u.uid, Common.getInstance().getUid(app));
	}

	@Test
	public void loginRulesWrongPasswordAndNetworkFailure() throws Exception {
		ServerHarness.TestUser u = ServerHarness.newUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View button = login.findViewById(R.id.btn_login);
		assertFalse(button.isEnabled());
		type(login, R.id.et_pwd, "abcdef");
		type(login, R.id.et_phone, "1234567");
		// Seven digits still leave the button disabled; the eighth enables it.
		assertFalse(button.isEnabled());
		type(login, R.id.et_phone, "12345678");
		assertTrue(button.isEnabled());

		// The request counter must stay unchanged through the refused cases below. That proves the
		// phone and password rules are applied locally before anything is sent.
		long sent = HttpManage.getInstance(app).httpCount;
		// Each row holds phone, password and the name of the expected string resource. A 16-digit
		// phone is refused, as are a 5-character and a 33-character password.
		String[][] refused = { { "1234567890123456", "abcdef", "start_please_enter_right_phone" },
				{ u.phone, "abcde", "start_please_enter_right_password" },
				{ u.phone, "abcdefghijklmnopqrstuvwxyz0123456", "start_please_enter_right_password" } };
		for (String[] c : refused) {
			type(login, R.id.et_phone, c[0]);
			type(login, R.id.et_pwd, c[1]);
			button.performClick();
			assertEquals(app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())),
					toast());
		}
		assertEquals(sent, HttpManage.getInstance(app).httpCount);

		type(login, R.id.et_pwd, "not-" + u.password);
		button.performClick();
		// The previous toast was a local password rule, so waiting for this text really waits for
		// the server's reply.
		waitFor(() -> "Wrong password".equals(toast()));
		assertFalse(login.isFinishing());
		assertNull(prefs.getString("user_phone"));

		offline(() -> {
			button.performClick();
			waitFor(() -> app.getString(R.string.net_error).equals(toast()));
		});
		// After the failed request, the progress dialog must have been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ------------------------------------------------------------------ find password

	@Test
	public void findPasswordChangesItOnTheServer() throws Exception {
		ServerHarness.TestUser u = ServerHarness.newUser();
		prefs.putString("user_pwd", u.md5Password);
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		TextView getcode = (TextView) find.findViewById(R.id.tv_getcode);
		assertFalse(getcode.isEnabled());
		type(find, R.id.et_phone, u.phone);
		assertTrue(getcode.isEnabled());
		getcode.performClick();
		waitFor(() -> app.getString(R.string.start_submitcode_success).equals(toast()));
		// One second after the code is sent, the countdown reads 119, so it starts from 120
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Resend in 119 s", getcode.getText().toString());
		assertFalse(getcode.isEnabled());

		type(find, R.id.et_code, ServerHarness.start().api().verificationCode(u.phone));
		type(find, R.id.et_password1, "newpass1");
		type(find, R.id.et_password2, "newpass1");
		assertTrue(find.findViewById(R.id.btn_submit).isEnabled());
		find.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.start_findpassword_success),
				shadowOf(done).getMessage().toString());
		// A successful reset leaves the stored password as an empty string, not null.
		assertEquals("", prefs.getString("user_pwd"));
		assertEquals(app.getString(R.string.start_getcode), getcode.getText().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(find.isFinishing());

		assertEquals(200, serverLogin(u.phone, "newpass1"));
		assertEquals(401, serverLogin(u.phone, u.password));
	}

	@Test
	public void findPasswordRefusesMismatchAndWrongCode() {
		ServerHarness.TestUser u = ServerHarness.newUser();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.et_phone, u.phone);
		type(find, R.id.et_code, "0000");
		type(find, R.id.et_password1, "newpass1");
		type(find, R.id.et_password2, "newpass2");
		// A mismatch between the two passwords is refused without a request. The wrong code "0000"
		// is then refused by the server only after the passwords match.
		long sent = HttpManage.getInstance(app).httpCount;
		find.findViewById(R.id.btn_submit).performClick();
		assertEquals(app.getString(R.string.more_verify_fail), toast());
		assertEquals(sent, HttpManage.getInstance(app).httpCount);

		type(find, R.id.et_password2, "newpass1");
		find.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "Wrong verification code".equals(toast()));
		assertFalse(find.isFinishing());
		// The old password still works, so the refused reset changed nothing on the server.
		assertEquals(200, serverLogin(u.phone, u.password));
	}

	// ------------------------------------------------------------------ registration

	@Test
	public void registrationRunsThroughTheThreeSteps() {
		// ++nextPhone gives each registration its own number, e.g. 1 gives "18800000001" (11
		// digits).
		String phone = String.format("1880000%04d", ++nextPhone);
		RegisteFirstActivity first = Robolectric.buildActivity(RegisteFirstActivity.class).setup().get();
		TextView next1 = (TextView) first.findViewById(R.id.tv_title_left);
		assertFalse(next1.isEnabled());
		type(first, R.id.et_phone, phone);
		type(first, R.id.et_pwd, "mypass1");
		assertTrue(next1.isEnabled());
		next1.performClick();
		Intent toSecond = next(first);
		assertEquals(RegisteSecondActivity.class.getName(), toSecond.getComponent().getClassName());

		RegisteSecondActivity second = Robolectric.buildActivity(RegisteSecondActivity.class, toSecond).setup().get();
		ListView cities = (ListView) second.findViewById(R.id.pinnedListView);
		assertEquals("Beijing", headerText(cities, 0));
		TextView next2 = (TextView) second.findViewById(R.id.tv_title_left);
		assertFalse(next2.isEnabled());
		// Tapping two cities leaves exactly one checked, so the city list is single choice and the
		// last tap wins.
		clickRow(cities, "Shenzhen");
		clickRow(cities, "Shanghai");
		assertEquals(1, checkedRows(cities));
		assertTrue(next2.isEnabled());
		next2.performClick();
		Intent toThird = next(second);
		assertEquals(RegisteThirdActivity.class.getName(), toThird.getComponent().getClassName());
		assertEquals("+86", toThird.getStringExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_CODE));
		assertEquals("China", toThird.getStringExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_NAME));
		assertEquals(phone, toThird.getStringExtra(RegisteThirdActivity.REGISTER_THIRD_PHONE));
		assertEquals("mypass1", toThird.getStringExtra(RegisteThirdActivity.REGISTER_THIRD_PASSWORD));
		// Shanghai is city id "2"; the school list below is loaded for that id.
		assertEquals("2", toThird.getStringExtra(RegisteThirdActivity.REGISTER_THIRD_CID));
		assertEquals("Shanghai", toThird.getStringExtra(RegisteThirdActivity.REGISTER_THIRD_CITY));

		RegisteThirdActivity third = Robolectric.buildActivity(RegisteThirdActivity.class, toThird).setup().get();
		ListView schools = (ListView) third.findViewById(R.id.pinnedListView);
		// City 2 has three schools; typing "Tong" filters them down to two.
		waitFor(() -> schools.getAdapter().getCount() == 3);
		type(third, R.id.et_school, "Tong");
		assertEquals(2, schools.getAdapter().getCount());
		TextView complete = (TextView) third.findViewById(R.id.tv_title_left);
		assertFalse(complete.isEnabled());
		clickRow(schools, "Tongji University");
		assertTrue(complete.isEnabled());
		complete.performClick();
		assertEquals(MainActivity.class.getName(), next(third).getComponent().getClassName());
		// All three steps finish, so Back from the main screen does not return into registration.
		assertTrue(first.isFinishing() && second.isFinishing() && third.isFinishing());
		assertEquals(phone, prefs.getString("user_phone"));
		assertEquals(ServerHarness.md5("mypass1"), prefs.getString("user_pwd"));
		assertTrue(prefs.getBoolean("user_auto_login"));
		// The school id the server assigns to Tongji University ends up in user_sid.
		assertEquals("202", prefs.getString("user_sid"));
		assertEquals(200, serverLogin(phone, "mypass1"));
	}

	@Test
	public void registrationRefusesBadInputTakenPhoneAndNetworkFailure() throws Exception {
		RegisteFirstActivity first = Robolectric.buildActivity(RegisteFirstActivity.class).setup().get();
		type(first, R.id.et_phone, "1234567890123456");
		type(first, R.id.et_pwd, "mypass1");
		first.findViewById(R.id.tv_title_left).performClick();
		assertEquals(app.getString(R.string.start_please_enter_right_phone), toast());
		type(first, R.id.et_phone, "12345678");
		type(first, R.id.et_pwd, "short");
		first.findViewById(R.id.tv_title_left).performClick();
		assertEquals(app.getString(R.string.start_please_enter_right_password), toast());
		assertNull(shadowOf(first).getNextStartedActivity());

		ServerHarness.TestUser u = ServerHarness.newUser();
		// The intent is built directly to skip the first two steps and register a phone that is
		// already taken.
		Intent taken = new Intent(app, RegisteThirdActivity.class)
				.putExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_CODE, "+86")
				.putExtra(RegisteThirdActivity.REGISTER_THIRD_REGION_NAME, "China")
				.putExtra(RegisteThirdActivity.REGISTER_THIRD_PHONE, u.phone)
				.putExtra(RegisteThirdActivity.REGISTER_THIRD_PASSWORD, "mypass1")
				.putExtra(RegisteThirdActivity.REGISTER_THIRD_CID, "1")
				.putExtra(RegisteThirdActivity.REGISTER_THIRD_CITY, "Beijing");
		RegisteThirdActivity third = Robolectric.buildActivity(RegisteThirdActivity.class, taken).setup().get();
		ListView schools = (ListView) third.findViewById(R.id.pinnedListView);
		waitFor(() -> schools.getAdapter().getCount() == 4);
		clickRow(schools, "Peking University");
		third.findViewById(R.id.tv_title_left).performClick();
		waitFor(() -> "This phone number is already registered".equals(toast()));
		assertNull(shadowOf(third).getNextStartedActivity());
		assertFalse(third.isFinishing());

		offline(() -> {
			third.findViewById(R.id.tv_title_left).performClick();
			waitFor(() -> app.getString(R.string.net_error).equals(toast()));
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ------------------------------------------------------------------ helpers

	private void store(String phone, String pwd, boolean auto) {
		prefs.putString("user_phone", phone);
		prefs.putString("user_pwd", pwd);
		prefs.putString("user_region_code", "+86");
		prefs.putBoolean("user_auto_login", auto);
	}

	private static StartActivity startActivity() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Waits (the start screen's 200 ms, then any server reply) until the activity starts another. */
	private static Intent next(Activity activity) {
		// The 200 ms comes first so the start screen's delayed jump is already due before the
		// polling begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Peek does not consume the intent, so the condition can be polled many times. The get
		// below then consumes it, so the next call sees only the following start.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Idles the main looper until the condition holds (a server reply has been handled). */
	private static void waitFor(BooleanSupplier condition) {
		ServerHarness.idleUntil(condition, 30000);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The text is read from the toast view's message field. The result is null when no toast
		// has been shown yet, and otherwise is the most recent toast.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.message_textview)).getText().toString();
	}

	private static int pixel(Drawable d) {
		return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
	}

	private static String headerText(ListView list, int section) {
		PinnedSectionedBaseAdapter adapter = (PinnedSectionedBaseAdapter) list.getAdapter();
		// A header view is built for the given section with no view to reuse.
		View v = adapter.getSectionHeaderView(section, null, list);
		return ((TextView) v.findViewById(R.id.tv_region_item_title)).getText().toString();
	}

	/** Clicks the row whose name is the text, as a tap on the list does. */
	private static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built afresh from the adapter. Header rows have no name field and are
			// skipped by the null check.
			View row = list.getAdapter().getView(i, null, list);
			TextView tv = (TextView) row.findViewById(R.id.tv_region_item_name);
			if (tv != null && name.equals(tv.getText().toString())) {
				// The position is also passed as the item id.
				list.performItemClick(row, i, i);
				return;
			}
		}
		// A missing name fails the test rather than silently clicking nothing.
		throw new AssertionError("no row " + name);
	}

	private static int checkedRows(ListView list) {
		int checked = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View check = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_check);
			// A row counts as checked when its check mark is visible.
			if (check != null && check.getVisibility() == View.VISIBLE) {
				checked++;
			}
		}
		return checked;
	}

	private static int serverLogin(String phone, String password) {
		try {
			// The stub server is called directly, bypassing the app, with the MD5 of the password,
			// as the app sends it. optInt gives 0 when the reply has no status.
			return new JSONObject(ServerHarness.call(null, "login", "uid", "", "region_code", "+86", "phone", phone,
					"password", ServerHarness.md5(password), "platform", "1")).optInt("status");
		} catch (Exception e) {
			// Any failure becomes an assertion error, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Runs the block while every HTTP request goes through a gateway that answers 503 (a network failure). */
	public static void offline(Runnable block) throws IOException {
		ProxySelector old = ProxySelector.getDefault();
		// Port 0 lets the system pick a free loopback port, so parallel runs never clash, and the
		// gateway is never reachable from outside this machine.
		try (ServerSocket gateway = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				while (true) {
					// Every connection gets the same 503 reply and is closed at once. The loop
					// ends only when accept fails, which happens once the server socket is closed
					// on leaving the try.
					try (Socket s = gateway.accept()) {
						s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
					} catch (IOException e) {
						return;
					}
				}
			});
			// As a daemon thread it cannot keep the JVM alive if the accept loop is still blocked.
			t.setDaemon(true);
			t.start();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, gateway.getLocalSocketAddress()));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				}
			});
			block.run();
		} finally {
			// The old selector is put back even when the block throws; otherwise every later test
			// in this JVM would keep seeing the 503 gateway.
			ProxySelector.setDefault(old);
		}
	}
}
