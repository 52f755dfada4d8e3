// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (keeps what the app sets; no push service).
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the push settings the app makes in static fields; there is no push connection.
 */
public class JPushInterface {

	private static boolean inited;
	private static boolean pushStopped;
	private static String alias;
	private static Set<String> tags = Collections.emptySet();
	private static int[] silenceTime = new int[4];
	private static BasicPushNotificationBuilder notificationBuilder;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		inited = true;
	}

	public static void stopPush(Context context) {
		pushStopped = true;
	}

	public static void resumePush(Context context) {
		pushStopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return pushStopped;
	}

	public static void onKillProcess(Context context) {
	}

	public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
		notificationBuilder = builder;
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = newTags != null ? new HashSet<String>(newTags) : Collections.<String>emptySet();
	}

	/** The alias last set with setAliasAndTags (null before). */
	public static String getAlias() {
		return alias;
	}

	/** The tags last set with setAliasAndTags. */
	public static Set<String> getTags() {
		return Collections.unmodifiableSet(tags);
	}

	/** Silence start hour and minute, end hour and minute (all 0 = no silence time). */
	public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
		silenceTime = new int[] { startHour, startMinute, endHour, endMinute };
	}

	/** {startHour, startMinute, endHour, endMinute} as last set. */
	public static int[] getSilenceTime() {
		return silenceTime.clone();
	}

	/** Cancels every notification the app shows. */
	public static void clearAllNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
