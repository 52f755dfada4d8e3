package com.dormelia.android.been;

/**
 * The logged-in user as the login reply gives it.
 */
public class User {

	private String uid;
	/**
	 * The school id, of the kind register sends as sid.
	 */
	private String sid;
	/**
	 * Every request sends a session, taken from Common rather than from this object.
	 */
	private String session;
	private String schoolName;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
}
