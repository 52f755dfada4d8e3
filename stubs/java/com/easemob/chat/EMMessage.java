// Stand-in for the Easemob SDK's com.easemob.chat.EMMessage (a chat message).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A one-to-one text message with string attributes (e.g. "school").
 */
public class EMMessage {

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Type {
		TXT
	}

	Type type;
	ChatType chatType = ChatType.Chat;
	String from;
	String to;
	String msgId;
	long msgTime;
	MessageBody body;
	final Map<String, String> attributes = new HashMap<String, String>();

	EMMessage(Type type) {
		this.type = type;
	}

	/**
	 * A new message from the logged-in user with a fresh id and the current time.
	 */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.msgId = UUID.randomUUID().toString().replace("-", "");
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	/** Sets the receiver's username. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * @throws EaseMobException when the message has no such attribute
	 */
	public String getStringAttribute(String name) throws EaseMobException {
		String value = attributes.get(name);
		if (value == null) {
			throw new EaseMobException("attribute " + name + " not found");
		}
		return value;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public MessageBody getBody() {
		return body;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public Type getType() {
		return type;
	}
}
