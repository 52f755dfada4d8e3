// Stand-in for the Easemob SDK's com.easemob.chat.EMChatOptions (notification settings).
package com.easemob.chat;

/**
 * Settings the client reads when it posts a new-message notification.
 */
public class EMChatOptions {

	boolean showNotificationInBackground = true;
	boolean noticeBySound = true;
	boolean noticedByVibrate = true;
	OnNotificationClickListener notificationClickListener;
	OnMessageNotifyListener messageNotifyListener;

	EMChatOptions() {
	}

	/**
	 * Ignored in this stub, unlike the Easemob SDK, which keeps the setting.
	 */
	public void setAcceptInvitationAlways(boolean value) {
	}

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		notificationClickListener = listener;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		messageNotifyListener = listener;
	}

	public void setNoticeBySound(boolean value) {
		noticeBySound = value;
	}

	public void setNoticedByVibrate(boolean value) {
		noticedByVibrate = value;
	}

	/** false: no notification is posted for new messages. */
	public void setShowNotificationInBackgroud(boolean value) {
		showNotificationInBackground = value;
	}
}
