package com.dormelia.android.been;

/**
 * A country or region with its dialling code.
 */
public class Region {

	/**
	 * A dialling code; login and register send one as region_code.
	 */
	private String code;
	private String name;
	private String index;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIndex(String index) {
		this.index = index;
	}
}
