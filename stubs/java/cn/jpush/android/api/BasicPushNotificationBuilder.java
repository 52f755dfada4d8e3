// Stand-in for the JPush SDK's cn.jpush.android.api.BasicPushNotificationBuilder.
package cn.jpush.android.api;

import android.content.Context;

/**
 * Look of push notifications; only the status bar icon is set by the app.
 */
public class BasicPushNotificationBuilder {

	public int statusBarDrawable;

	public BasicPushNotificationBuilder(Context context) {
	}
}
