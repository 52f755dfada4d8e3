// Stand-in for the Easemob SDK's com.easemob.chat.MessageBody (base of the message bodies).
package com.easemob.chat;

/**
 * Content of an {@link EMMessage}.
 */
public abstract class MessageBody {
}
