// Stand-in for Google Play services' LocationServices, which needs the Play services app of a
// device. Its fused location hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

/**
 * Entry point of the location APIs.
 */
public class LocationServices {
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();
	public static final FusedLocationProviderApi FusedLocationApi = new Fused();

	private LocationServices() {
	}

	/**
	 * Fused location from the enabled providers of Android's LocationManager.
	 */
	private static class Fused implements FusedLocationProviderApi {
		private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		/**
		 * The newest last-known fix of the enabled providers, or null.
		 */
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			// Nothing here checks that the client is connected, whereas Play services throws
			// IllegalStateException for an unconnected client.
			LocationManager lm = manager(client);
			Location newest = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime()))
					newest = l;
			}
			return newest;
		}

		@Override
		public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			listeners.put(listener, forward);
			LocationManager lm = manager(client);
			// Unlike Play services, this stub ignores priority and fastest interval: it asks each
			// enabled provider at the plain interval, with callbacks on the main looper.
			for (String provider : lm.getProviders(true))
				lm.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
		}

		@Override
		public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = listeners.remove(listener);
			if (forward != null)
				manager(client).removeUpdates(forward);
		}
	}
}
