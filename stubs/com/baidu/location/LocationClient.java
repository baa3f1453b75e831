// Stand-in for the Baidu location SDK (com.baidu.location), written for this app from its call sites.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device. Its position comes from the system property baidu.location,
 * "longitude,latitude,address" (e.g. "120.1551,30.2741,浙江省杭州市西湖区"); without it there is no fix.
 */
public class LocationClient {
	public static final String LOCATION_PROPERTY = "baidu.location";

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private final Handler main = new Handler(Looper.getMainLooper());
	private Runnable pending;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Hands the set position, on the main thread, to each registered listener. */
	public void start() {
		// In this stub a fix comes only from the baidu.location system property, once per start(),
		// and the stored option is never read; the Baidu SDK locates the device through its own
		// service according to that option.
		final BDLocation fix = readFix();
		if (fix == null) {
			return;
		}
		pending = new Runnable() {
			@Override
			public void run() {
				// a copy: listeners unregister inside the callback
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(fix);
				}
			}
		};
		main.post(pending);
	}

	/** Stops locating: a fix not yet handed on is dropped. */
	public void stop() {
		main.removeCallbacks(pending);
	}

	/** The position set in baidu.location, or null when unset or unreadable. */
	private static BDLocation readFix() {
		String value = System.getProperty(LOCATION_PROPERTY);
		if (value == null) {
			return null;
		}
		String[] parts = value.split(",", 3);
		if (parts.length < 2) {
			return null;
		}
		BDLocation fix = new BDLocation();
		try {
			fix.setLongitude(Double.parseDouble(parts[0].trim()));
			fix.setLatitude(Double.parseDouble(parts[1].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
		if (parts.length == 3) {
			fix.setAddrStr(parts[2].trim());
		}
		return fix;
	}
}
