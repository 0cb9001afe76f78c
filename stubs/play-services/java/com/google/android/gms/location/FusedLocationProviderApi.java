// Stand-in for Google Play services' FusedLocationProviderApi, which needs the Play services app
// of a device. Only what the SDK uses is here.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The device's last location and its updates.
 */
public interface FusedLocationProviderApi {
	Location getLastLocation(GoogleApiClient client);
	/**
	 * Returns void here; the real method returns a PendingResult<Status>.
	 */
	void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
	void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
