package com.dormelia.android.been;

/**
 * A hall topic with the number of secrets in it.
 */
public class Topic {

	/**
	 * publish treats topic_id 0 as no topic, so a topic with id 0 could not be attached there.
	 */
	private int id;
	private String icon;
	private String content;
	private long time;
	private int number;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
