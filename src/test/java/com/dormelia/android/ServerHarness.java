package com.dormelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dormelia.android.been.User;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.stub.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers around the stub API server (com.dormelia.stub.ApiServer), which runs in the test JVM.
 * Call {@link #start()} in {@code @Before} of every test that may reach HttpManage, Uploader or the IM
 * stand-in: the properties must be set before those classes read them.
 */
public final class ServerHarness {
	/** Plain password of the users made by {@link #newUser()}. */
	public static final String PASSWORD = "secret123";

	/**
	 * Shared by every test in the JVM. server is only touched under the class lock, through
	 * start() and newUser(String).
	 */
	private static ApiServer server;
	/**
	 * Only incremented inside the synchronized newUser(String), so two users never get the same
	 * number.
	 */
	private static int nextPhone = 0;

	private ServerHarness() {
	}

	/** A user that exists on the server (fields as the login reply gives them). */
	public static final class TestUser {
		public final String uid, sid, school, session, phone, password, md5Password;

		TestUser(Map<String, String> m, String password, String md5Password) {
			this.uid = m.get("uid");
			this.sid = m.get("sid");
			this.school = m.get("school");
			this.session = m.get("session");
			this.phone = m.get("phone");
			this.password = password;
			this.md5Password = md5Password;
		}
	}

	/**
	 * Starts the server once per JVM on a free loopback port and sets dormelia.api, dormelia.upyun and
	 * dormelia.im; later calls just return it.
	 */
	public static synchronized ApiServer start() {
		if (server == null) {
			try {
				server = ApiServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException("stub server did not start", e);
			}
			// These overwrite any value already set for the three properties, but only on the
			// first call.
			System.setProperty("dormelia.api", server.apiUrl());
			System.setProperty("dormelia.upyun", server.upyunUrl());
			System.setProperty("dormelia.im", server.imUrl());
		}
		return server;
	}

	/**
	 * Runs the main looper until the condition holds (loop: idle, check, sleep 5 ms); fails after
	 * timeoutMs. Use it to wait for a server reply to be handled.
	 */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// The condition is checked right after idling, and the deadline only after a failed
			// check, so a condition that holds always wins over a timeout.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing, so the runner still sees it.
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Makes a fresh user directly on the server (unique phone "177xxxxxxxx", password {@link #PASSWORD},
	 * the first seeded school: Peking University, id 101, city 1 Beijing).
	 */
	public static TestUser newUser() {
		return newUser(null);
	}

	/** Like {@link #newUser()}, at the given school id (see stubs/server-data.txt). */
	public static synchronized TestUser newUser(String schoolId) {
		String md5 = md5(PASSWORD);
		while (true) {
			// e.g. the 5th try gives "17700000005", eight digits up to 99999999. A number the
			// server already has is skipped by trying the next one.
			String phone = String.format("177%08d", ++nextPhone);
			try {
				return new TestUser(start().api().createUser(phone, md5, schoolId), PASSWORD, md5);
			} catch (RuntimeException e) {
				// String.valueOf makes a null message count as a different error, which is
				// rethrown.
				if (!String.valueOf(e.getMessage()).contains("already registered")) {
					throw e;
				}
			}
		}
	}

	/**
	 * Puts the app in the logged-in state of the user, as a login reply plus LoginActivity would: user_uid,
	 * user_sid, user_school, user_session, user_phone, user_pwd (md5), user_region_code/name,
	 * user_auto_login; resets the cached Common.
	 */
	public static void logIn(Context context, TestUser u) {
		// Cleared first, so getInstance() builds a new Common rather than reusing one left by an
		// earlier test.
		Common.setInstance(null);
		User user = new User();
		user.setUid(u.uid);
		user.setSid(u.sid);
		user.setSession(u.session);
		user.setSchoolName(u.school);
		Common.getInstance().setUser(context, user);
		SharedPreferenceUtil sp = SharedPreferenceUtil.getInstance(context);
		sp.putString("user_phone", u.phone);
		// Stores the md5 of the password, as newUser sent it, not the plain text.
		sp.putString("user_pwd", u.md5Password);
		sp.putString("user_region_code", "86");
		sp.putString("user_region_name", "China");
		sp.putBoolean("user_auto_login", true);
	}

	/**
	 * Sends an API request as the user, signed like the app's (for setting up state, e.g. another user
	 * publishing or reviewing); keyValues in order, e.g. call(u, "publish", "uid", u.uid, "content", "hi").
	 * Returns the reply's JSON text.
	 */
	public static String call(TestUser u, String name, String... keyValues) {
		StringBuilder signed = new StringBuilder(), body = new StringBuilder();
		// Four more slots for the version and session pairs, which always come last.
		String[] all = new String[keyValues.length + 4];
		System.arraycopy(keyValues, 0, all, 0, keyValues.length);
		all[keyValues.length] = "version";
		all[keyValues.length + 1] = "211";
		all[keyValues.length + 2] = "session";
		// Without a user the session is sent as an empty value.
		all[keyValues.length + 3] = u == null ? "" : u.session;
		try {
			// i + 1 < all.length drops a trailing key that has no value.
			for (int i = 0; i + 1 < all.length; i += 2) {
				// The verifier signs the raw pairs joined by '&' with no leading '&'. The body
				// holds them URL-encoded, each after a '&', so it reads
				// "verifier=<md5>&uid=7&version=211&session=s" when signed is
				// "uid=7&version=211&session=s".
				signed.append(i == 0 ? "" : "&").append(all[i]).append('=').append(all[i + 1]);
				body.append('&').append(all[i]).append('=').append(URLEncoder.encode(all[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(start().apiUrl() + "/Second/" + name)
					.openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(("verifier=" + md5(signed.toString()) + body).getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// getInputStream throws on an error status such as 404 or 500, which surfaces as
			// IllegalStateException.
			try (InputStream in = c.getInputStream()) {
				in.transferTo(reply);
			}
			return reply.toString("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex MD5 of the UTF-8 text (as CryptoUtil.md5 and the native verifier). */
	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// b & 0xff makes the byte unsigned, so %02x prints two digits, e.g. (byte) -1
				// gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
