package com.dormelia.android.been;

/**
 * Same int coordinates as Common.lat and Common.lng.
 */
public class GeoData {
	public int lat = 0; 		// 纬度
	public int lng = 0;			// 经度
	public String address;		// 地址
}
