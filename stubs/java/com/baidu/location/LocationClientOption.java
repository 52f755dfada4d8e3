// Stand-in for Baidu location SDK's com.baidu.location.LocationClientOption.
package com.baidu.location;

/**
 * Settings of a {@link LocationClient}.
 */
public class LocationClientOption {

	String addrType = "";
	int scanSpan;

	public LocationClientOption() {
	}

	public void setOpenGps(boolean openGps) {
	}

	/** "all": locations carry the address parts. */
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/**
	 * The coordinate type is ignored in this stub, unlike Baidu's SDK, which returns locations in
	 * the type set.
	 */
	public void setCoorType(String coorType) {
	}

	/** Interval of locations between start() and stop(), in ms; below 1000: none. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
	}
}
