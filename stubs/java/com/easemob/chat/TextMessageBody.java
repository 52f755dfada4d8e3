// Stand-in for the Easemob SDK's com.easemob.chat.TextMessageBody.
package com.easemob.chat;

/**
 * Body of a text message.
 */
public class TextMessageBody extends MessageBody {

	private String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
