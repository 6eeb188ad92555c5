package com.jalvedex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Gets the device location for the page on top, when the build supports LBS. Each fix that is
 * better than the last one is handed to the current monitor.
 */
public class PPYLocationListener implements LocationListener {
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 50;
	private static final long STALE_MS = 2 * 60000;

	private static PPYLocationListener instance;

	public static synchronized PPYLocationListener getInstance() {
		if (instance == null) {
			instance = new PPYLocationListener();
		}
		return instance;
	}

	private WeakReference<LocationMonitor> monitor;
	private Location best;
	private boolean listening;

	private PPYLocationListener() {
	}

	/**
	 * Makes m the monitor and starts listening; m gets the best known location at once.
	 */
	public synchronized void resume(LocationMonitor m) {
		if (!LBSWrapperBase.SUPPORT_LBS) {
			return;
		}
		monitor = new WeakReference<LocationMonitor>(m);
		m.resumeMyLocation();
		if (!listening) {
			Context c = Papaya.getApplicationContext();
			try {
				LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
				for (String provider : lm.getProviders(true)) {
					lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
					onLocationChanged(lm.getLastKnownLocation(provider));
				}
				listening = true;
			} catch (Exception e) {
				LogUtils.w(e, "Failed to request location updates");
			}
		}
		if (best != null) {
			m.onBestLocation(best);
		}
	}

	/**
	 * Stops listening until the next resume, when m is the current monitor.
	 */
	public synchronized void pause(LocationMonitor m) {
		if (listening && monitor != null && monitor.get() == m) {
			((LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			listening = false;
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location == null || !isBetter(location)) {
			return;
		}
		best = location;
		LocationMonitor m = monitor != null ? monitor.get() : null;
		if (m != null) {
			m.onBestLocation(location);
		}
	}

	/**
	 * Better means more accurate, or newer by more than STALE_MS.
	 */
	private boolean isBetter(Location l) {
		return best == null || l.getTime() - best.getTime() > STALE_MS || l.getAccuracy() <= best.getAccuracy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
