package com.dormelia.android.been;

/**
 * A notice about a secret the user takes part in; isNew while unread.
 */
public class Notice {

	private String id;
	private String content;
	private String bg;
	/**
	 * With isNew() and setNew() as accessors, the JavaBeans property is named new, not isNew.
	 */
	private boolean isNew;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
