package com.dormelia.android.been;

/**
 * A stored chat conversation row.
 */
public class HXMessage {

	private int id;
	private String content;
	private String uid;
	/**
	 * A long, so it can be scaled to milliseconds without the int overflow of Express.time.
	 */
	private long createtime;
	private String school;

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}
}
