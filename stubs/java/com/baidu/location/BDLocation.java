// Stand-in for Baidu location SDK's com.baidu.location.BDLocation.
package com.baidu.location;

/**
 * A location: coordinates (0 when there is no fix) and the address parts (null when unknown).
 */
public class BDLocation {

	double latitude;
	double longitude;
	String province;
	String city;
	String district;
	String street;

	BDLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	/** The street address (sic, the SDK's name). */
	public String getDerect() {
		return street;
	}
}
