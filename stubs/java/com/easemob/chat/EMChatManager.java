// Stand-in for the Easemob SDK's com.easemob.chat.EMChatManager: a small IM client relaying through the stub server's /im endpoints.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IM client: login/logout, sending text messages, a background poll for new messages while
 * logged in, new-message broadcast and notification, and the messages kept in memory per peer.
 * The relay address is the system property "dormelia.im" (e.g. http://127.0.0.1:PORT); every
 * request is a form POST answered with JSON {"status":200,...}.
 * EMCallBack answers come from a background thread; broadcasts and notifications are sent on
 * the main thread.
 */
public class EMChatManager {

	private static final String DEFAULT_IM = "http://127.0.0.1:8080";
	private static final long POLL_INTERVAL = 1000;
	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "easemob_chat";
	/** Error code when the relay cannot be reached or nobody is logged in. */
	private static final int ERROR_NO_CONNECTION = -1;

	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions options = new EMChatOptions();
	private volatile Context context;
	private volatile String currentUser;
	/** The login (token = IM password, savedTime = login time); null when logged out. */
	private volatile Token token;
	private Thread pollThread;

	private final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final Set<String> notifiedUsers = new HashSet<String>();
	private int notifiedCount;
	/** Deliveries of polled messages waiting for their turn, oldest first (main thread only). */
	private final LinkedList<Runnable> deliveries = new LinkedList<Runnable>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	void setContext(Context context) {
		this.context = context;
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	/** Action of the ordered broadcast sent for each new message (extra "msgid"). */
	public String getNewMessageBroadcastAction() {
		Context c = context;
		return "easemob.newmsg." + (c != null ? c.getPackageName() : "");
	}

	/** The logged-in username, or null. */
	public String getCurrentUser() {
		return currentUser;
	}

	/**
	 * Checks the account through /im/login on a background thread; on success keeps the login
	 * and starts polling for new messages.
	 */
	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread("EMChat-login") {
			@Override
			public void run() {
				JSONObject reply = post("/im/login", "username", username, "password", password);
				if (refused(reply, callback)) {
					return;
				}
				Token login = new Token();
				login.setToken(password);
				login.setSavedTime(System.currentTimeMillis());
				startSession(username, login);
				if (callback != null) {
					callback.onSuccess();
				}
			}
		}.start();
	}

	/** Ends the login: polling stops and the messages kept in memory are dropped. */
	public synchronized void logout() {
		token = null;
		currentUser = null;
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
		messages.clear();
		conversations.clear();
		notifiedUsers.clear();
		notifiedCount = 0;
	}

	/** A message sent or received since login, or null. */
	public synchronized EMMessage getMessage(String msgId) {
		return messages.get(msgId);
	}

	/** The conversation with the given user (made empty when there is none yet). */
	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	/**
	 * Adds the message to its conversation and posts it through /im/send on a background
	 * thread; the callback gets the relay's status and message when it is refused.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		final String user = currentUser;
		final Token login = token;
		if (message.from == null) {
			message.from = user;
		}
		synchronized (this) {
			messages.put(message.msgId, message);
			getConversation(message.to).addMessage(message);
		}
		new Thread("EMChat-send") {
			@Override
			public void run() {
				if (login == null) {
					if (callback != null) {
						callback.onError(ERROR_NO_CONNECTION, "not logged in");
					}
					return;
				}
				String text = message.body instanceof TextMessageBody ? ((TextMessageBody) message.body).getMessage() : "";
				JSONObject attrs = new JSONObject(message.attributes);
				JSONObject reply = post("/im/send", "username", user, "password", login.getToken(), "to", message.to,
						"msgid", message.msgId, "text", text, "attrs", attrs.toString());
				if (refused(reply, callback)) {
					return;
				}
				message.msgTime = reply.optLong("msgtime", message.msgTime);
				if (callback != null) {
					callback.onSuccess();
				}
			}
		}.start();
	}

	private synchronized void startSession(final String username, final Token login) {
		if (currentUser != null && !username.equals(currentUser)) {
			messages.clear();
			conversations.clear();
			notifiedUsers.clear();
			notifiedCount = 0;
		}
		if (pollThread != null) {
			pollThread.interrupt();
		}
		currentUser = username;
		token = login;
		pollThread = new Thread("EMChat-poll") {
			@Override
			public void run() {
				poll(username, login);
			}
		};
		pollThread.setDaemon(true);
		pollThread.start();
	}

	/** Runs while the given login is the current one. */
	private void poll(String username, final Token login) {
		while (token == login) {
			JSONObject reply = post("/im/poll", "username", username, "password", login.getToken());
			JSONArray list = reply != null && reply.optInt("status") == 200 ? reply.optJSONArray("messages") : null;
			if (list != null && list.length() > 0) {
				final List<EMMessage> received = new ArrayList<EMMessage>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					if (item != null) {
						received.add(parseMessage(item));
					}
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						deliver(login, received);
					}
				});
			}
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Reports a missing or refused relay reply to the callback; true when it did. */
	private static boolean refused(JSONObject reply, EMCallBack callback) {
		if (reply != null && reply.optInt("status") == 200) {
			return false;
		}
		if (callback != null) {
			if (reply == null) {
				callback.onError(ERROR_NO_CONNECTION, "cannot reach the IM server");
			} else {
				callback.onError(reply.optInt("status"), reply.optString("msg"));
			}
		}
		return true;
	}

	private static EMMessage parseMessage(JSONObject item) {
		EMMessage message = new EMMessage(EMMessage.Type.TXT);
		message.msgId = item.optString("msgid");
		message.from = item.optString("from");
		message.to = item.optString("to");
		message.msgTime = item.optLong("msgtime", System.currentTimeMillis());
		message.body = new TextMessageBody(item.optString("text"));
		JSONObject attrs = item.optJSONObject("attrs");
		if (attrs == null) {
			try {
				attrs = new JSONObject(item.optString("attrs", "{}"));
			} catch (Exception e) {
				attrs = new JSONObject();
			}
		}
		Iterator<String> keys = attrs.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			message.attributes.put(key, attrs.optString(key));
		}
		return message;
	}

	/**
	 * Main thread: queues each polled message's delivery; one is made per turn of the main loop
	 * (deliverNext), since ordered broadcasts sent at once overlap in the same receivers under
	 * Robolectric ("Broadcast already finished").
	 */
	private void deliver(final Token login, List<EMMessage> received) {
		for (final EMMessage message : received) {
			deliveries.add(new Runnable() {
				@Override
				public void run() {
					deliver(login, message);
				}
			});
		}
		mainHandler.removeCallbacks(deliverNext);
		mainHandler.post(deliverNext);
	}

	/** Makes the oldest queued delivery and posts itself again for the next one. */
	private final Runnable deliverNext = new Runnable() {
		@Override
		public void run() {
			if (!deliveries.isEmpty()) {
				deliveries.removeFirst().run();
			}
			if (!deliveries.isEmpty()) {
				mainHandler.post(this);
			}
		}
	};

	/** Main thread: keeps the message, broadcasts it and posts its notification. */
	private void deliver(Token login, EMMessage message) {
		if (token != login) {
			return;
		}
		synchronized (this) {
			messages.put(message.msgId, message);
			getConversation(message.from).addMessage(message);
		}
		Context c = context;
		if (c != null) {
			Intent intent = new Intent(getNewMessageBroadcastAction());
			intent.setPackage(c.getPackageName());
			intent.putExtra("msgid", message.msgId);
			c.sendOrderedBroadcast(intent, null);
			notifyMessage(c, message);
		}
	}

	private void notifyMessage(Context c, EMMessage message) {
		if (!options.showNotificationInBackground) {
			return;
		}
		int fromUsersNum;
		int messageNum;
		synchronized (this) {
			notifiedUsers.add(message.from);
			notifiedCount++;
			fromUsersNum = notifiedUsers.size();
			messageNum = notifiedCount;
		}
		String text = message.body instanceof TextMessageBody ? ((TextMessageBody) message.body).getMessage() : "";
		String ticker = message.from + ": " + text;
		String content = text;
		String title = null;
		OnMessageNotifyListener texts = options.messageNotifyListener;
		if (texts != null) {
			String value = texts.onNewMessageNotify(message);
			if (value != null) {
				ticker = value;
			}
			value = texts.onLatestMessageNotify(message, fromUsersNum, messageNum);
			if (value != null) {
				content = value;
			}
			title = texts.onSetNotificationTitle(message);
		}
		String appName = c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
		if (title == null) {
			title = appName;
		}
		Intent intent = null;
		if (options.notificationClickListener != null) {
			intent = options.notificationClickListener.onNotificationClick(message);
		}
		if (intent == null) {
			intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		}

		NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(c, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(c);
		}
		int icon = c.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(content)
				.setWhen(message.msgTime)
				.setAutoCancel(true);
		int defaults = 0;
		if (options.noticeBySound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (options.noticedByVibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults);
		if (intent != null) {
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(c, NOTIFY_ID, intent, flags));
		}
		manager.notify(NOTIFY_ID, builder.build());
	}

	/** Form POST to the relay; the JSON reply, or null when it cannot be had. */
	private static JSONObject post(String path, String... pairs) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(pairs[i + 1] != null ? pairs[i + 1] : "", "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			String base = System.getProperty("dormelia.im", DEFAULT_IM);
			if (base.endsWith("/")) {
				base = base.substring(0, base.length() - 1);
			}
			conn = (HttpURLConnection) new URL(base + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			return new JSONObject(buffer.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
