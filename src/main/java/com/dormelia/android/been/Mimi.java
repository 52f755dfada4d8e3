package com.dormelia.android.been;

/**
 * A secret as listed in the hall and shown in its detail screen.
 */
public class Mimi {

	/**
	 * The id that praise, report and remove take with type 1, and that review and reviewlist take
	 * as mimi_id; all of them are longs.
	 */
	private long id;
	private String uid;
	private String content;
	private long createtime;
	/**
	 * An int, the same type as the fromtype that reviewlist sends to tell where the detail screen
	 * was entered from.
	 */
	private int fromtype;
	private String from;
	private String back_url;
	private String icon;
	private long love_count;
	private long review_count;
	/**
	 * An int flag, where Review uses the boolean islove.
	 */
	private int ispraise;
	private boolean common;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getFromtype() {
		return fromtype;
	}

	public void setFromtype(int fromtype) {
		this.fromtype = fromtype;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBack_url() {
		return back_url;
	}

	public void setBack_url(String back_url) {
		this.back_url = back_url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public long getLove_count() {
		return love_count;
	}

	public void setLove_count(long love_count) {
		this.love_count = love_count;
	}

	public long getReview_count() {
		return review_count;
	}

	public void setReview_count(long review_count) {
		this.review_count = review_count;
	}

	public int getIspraise() {
		return ispraise;
	}

	public void setIspraise(int ispraise) {
		this.ispraise = ispraise;
	}

	public boolean isCommon() {
		return common;
	}

	public void setCommon(boolean common) {
		this.common = common;
	}
}
