// Stand-in for the Easemob SDK's com.easemob.chat.EMChat (initialisation of the IM client).
package com.easemob.chat;

import android.content.Context;

/**
 * Hands the application context to {@link EMChatManager}.
 */
public class EMChat {

	private static final EMChat instance = new EMChat();

	private EMChat() {
	}

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		Context app = context.getApplicationContext();
		EMChatManager.getInstance().setContext(app != null ? app : context);
	}

	public void setDebugMode(boolean debugMode) {
	}
}
