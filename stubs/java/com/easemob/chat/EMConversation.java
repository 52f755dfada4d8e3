// Stand-in for the Easemob SDK's com.easemob.chat.EMConversation (one peer's messages, in memory).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages sent to and received from one user, oldest first. Messages are added on the
 * main thread (received ones) or the sending thread.
 */
public class EMConversation {

	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String username) {
		this.username = username;
	}

	/** The live list of this conversation's messages. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	void addMessage(EMMessage message) {
		messages.add(message);
	}
}
