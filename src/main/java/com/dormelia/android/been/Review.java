package com.dormelia.android.been;

/**
 * A review of a secret; building is its floor number in the thread.
 */
public class Review {

	/**
	 * The id that praise, report and remove take with type 2.
	 */
	private long id;
	private String icon;
	private long createTime;
	private String content;
	/**
	 * An int, while Mimi keeps love_count as a long.
	 */
	private int love;
	private boolean islove;
	private boolean owner;
	private boolean ones;
	/**
	 * Counted within one secret's thread, so reviews of different secrets may share a floor
	 * number.
	 */
	private int building;
	private boolean builder;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLove() {
		return love;
	}

	public void setLove(int love) {
		this.love = love;
	}

	public boolean isIslove() {
		return islove;
	}

	public void setIslove(boolean islove) {
		this.islove = islove;
	}

	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public boolean isOnes() {
		return ones;
	}

	public void setOnes(boolean ones) {
		this.ones = ones;
	}

	public int getBuilding() {
		return building;
	}

	public void setBuilding(int building) {
		this.building = building;
	}

	public void setBuilder(boolean builder) {
		this.builder = builder;
	}
}
