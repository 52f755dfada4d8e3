package com.dormelia.android.been;

/**
 * An app of the app list; app_name is its package name, type 1 opens the url in a web view.
 */
public class App {

	/**
	 * An int, while appclick sends app_id as a String, so convert it with String.valueOf before
	 * calling.
	 */
	private int id;
	private String icon;
	private String name;
	private String url;
	private String describe;
	private String app_name;
	private boolean install;
	private int click_num;
	private int type;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public boolean isInstall() {
		return install;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public int getClick_num() {
		return click_num;
	}

	public void setClick_num(int click_num) {
		this.click_num = click_num;
	}

	/**
	 * There is no setter, so type stays 0 unless the field is written directly, and only 1 opens
	 * the url in a web view.
	 */
	public int getType() {
		return type;
	}
}
