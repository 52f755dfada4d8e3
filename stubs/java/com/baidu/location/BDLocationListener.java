// Stand-in for Baidu location SDK's com.baidu.location.BDLocationListener.
package com.baidu.location;

/**
 * Receives locations on the main thread.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
