package com.dormelia.android.been;

/**
 * A school; isFollow is 1 when the user follows it, check marks the one picked in a list.
 */
public class School {

	/**
	 * A String, as sid and school_id are in every request that sends one.
	 */
	private String id;
	private String name;
	private String icon;
	private String city;
	private int member;
	private int mimi;
	/**
	 * An int, not a boolean, so test isFollow == 1. concern_ensure takes 1 to follow and 2 to
	 * unfollow.
	 */
	private int isFollow;
	private boolean check;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getMember() {
		return member;
	}

	public void setMember(int member) {
		this.member = member;
	}

	public int getMimi() {
		return mimi;
	}

	public void setMimi(int mimi) {
		this.mimi = mimi;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
