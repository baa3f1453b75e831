// Stand-in for the Baidu location SDK (com.baidu.location), written for this app from its call sites.
package com.baidu.location;

/** Gets the position fixes of a LocationClient. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
