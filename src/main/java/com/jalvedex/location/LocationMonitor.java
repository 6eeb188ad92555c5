/*
 * Callback contract: resume location tracking, and receive a chosen Location.
 */
package com.jalvedex.location;

import android.location.Location;

public interface LocationMonitor {

	public void resumeMyLocation();
	
	public void onBestLocation(Location location);
	
}
