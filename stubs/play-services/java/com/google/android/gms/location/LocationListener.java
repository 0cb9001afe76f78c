// Stand-in for Google Play services' LocationListener, which needs the Play services app of a
// device.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives fused location updates.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
