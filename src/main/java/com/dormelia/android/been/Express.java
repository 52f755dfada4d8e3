package com.dormelia.android.been;

/**
 * A love express; status 1 matched, 2 failed, anything else pending; time in seconds.
 */
public class Express {

	private int id;
	private String uid;
	private String fromUid;
	/**
	 * Only 1 and 2 have a meaning; 0 and every other value read as pending.
	 */
	private int status;
	private String content;
	/**
	 * Seconds: time * 1000 overflows an int once time passes 2147483, so use time * 1000L for
	 * milliseconds.
	 */
	private int time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFromUid() {
		return fromUid;
	}

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
