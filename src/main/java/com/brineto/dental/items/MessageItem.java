package com.brineto.dental.items;

/**
 * One stored push message. pushType 1 is a push special, 0 a quick fill; postTime is in epoch
 * milliseconds.
 */
public class MessageItem {
	public int messageID;
	public int pushType;
	public String message;
	public long postTime;

	public MessageItem(int messageID, int pushType, String message, long postTime) {
		this.messageID = messageID;
		this.pushType = pushType;
		this.message = message;
		this.postTime = postTime;
	}
}
