// Stand-in for Baidu location SDK's com.baidu.location.LocationClient (reads Android's LocationManager and Geocoder).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locates from the newest last known location of the gps or network provider; with address type
 * "all" the Geocoder adds province, city, district and street. Locations are worked out on a
 * background thread and handed to the listeners on the main thread: once per requestLocation(),
 * and every scanSpan ms (when at least 1000) between start() and stop().
 */
public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	/** The running start() session, null when stopped. */
	private volatile Object session;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setAK(String ak) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (session != null) {
			return;
		}
		final Object current = new Object();
		session = current;
		final int span = option.scanSpan;
		if (span >= 1000) {
			Thread scan = new Thread("LocationClient-scan") {
				@Override
				public void run() {
					while (session == current) {
						try {
							Thread.sleep(span);
						} catch (InterruptedException e) {
							return;
						}
						if (session == current) {
							deliver(locate(), current);
						}
					}
				}
			};
			scan.setDaemon(true);
			scan.start();
		}
	}

	public void stop() {
		session = null;
	}

	/**
	 * Locates once.
	 * @return 0, or 1 when the client is not started (nothing is delivered then)
	 */
	public int requestLocation() {
		final Object current = session;
		if (current == null) {
			return 1;
		}
		new Thread("LocationClient-request") {
			@Override
			public void run() {
				deliver(locate(), current);
			}
		}.start();
		return 0;
	}

	private void deliver(final BDLocation location, final Object current) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != current) {
					return;
				}
				List<BDLocationListener> copy;
				synchronized (LocationClient.this) {
					copy = new ArrayList<BDLocationListener>(listeners);
				}
				for (BDLocationListener listener : copy) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	/** Background thread: the newest last known location and its address. */
	private BDLocation locate() {
		BDLocation result = new BDLocation();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
		Location network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
		Location fix = gps;
		if (fix == null || (network != null && network.getTime() > fix.getTime())) {
			fix = network;
		}
		if (fix == null) {
			return result;
		}
		result.latitude = fix.getLatitude();
		result.longitude = fix.getLongitude();
		if ("all".equals(option.addrType) && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context, Locale.getDefault())
						.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					result.province = address.getAdminArea();
					result.city = address.getLocality();
					result.district = address.getSubLocality() != null ? address.getSubLocality()
							: address.getSubAdminArea();
					result.street = address.getThoroughfare() != null ? address.getThoroughfare()
							: address.getAddressLine(0);
				}
			} catch (Exception e) {
				// no address: the parts stay null
			}
		}
		return result;
	}

	private static Location lastKnown(LocationManager manager, String provider) {
		try {
			return manager != null ? manager.getLastKnownLocation(provider) : null;
		} catch (RuntimeException e) {
			return null; // provider missing or no permission
		}
	}
}
