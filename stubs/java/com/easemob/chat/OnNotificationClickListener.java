// Stand-in for the Easemob SDK's com.easemob.chat.OnNotificationClickListener.
package com.easemob.chat;

import android.content.Intent;

/**
 * Gives the intent a new-message notification opens; null means the app's launch intent.
 */
public interface OnNotificationClickListener {
	Intent onNotificationClick(EMMessage message);
}
