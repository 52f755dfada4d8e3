// Stand-in for the Easemob SDK's com.easemob.chat.OnMessageNotifyListener.
package com.easemob.chat;

/**
 * Texts of the new-message notification: ticker, content text and title (null = default).
 */
public interface OnMessageNotifyListener {
	String onNewMessageNotify(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

	String onSetNotificationTitle(EMMessage message);
}
