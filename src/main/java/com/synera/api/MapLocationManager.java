package com.synera.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

/**
 * Asks fused location for the device's position, once or as updates, and hands it to the map.
 */
public class MapLocationManager {
	/** Time apart after which one fix wins over another whatever their accuracy. */
	private static final long TWO_MINUTES = 2 * 60 * 1000;
	/** Interval of location updates in milliseconds. */
	private static final long UPDATE_INTERVAL = 5000;

	private Context context;
	private Map map;
	/** 1 while a one-shot request is pending, else 0. */
	private short status = 0;
	private GoogleLocationListener singleListener;
	private GoogleLocationListener updateListener;
	private GoogleApiClient singleClient;
	private GoogleApiClient updateClient;

	public MapLocationManager(Context context, Map map) {
		this.context = context;
		this.map = map;
		singleListener = new GoogleLocationListener(this);
		singleListener.setMode((short) 0);
	}

	public short getStatus() {
		return status;
	}

	/**
	 * Asks once for the current location; false when no location may be asked for.
	 */
	public boolean getSingleCurrentLocation() {
		if (!hasPermission()) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), "No location permission.");
			return false;
		}
		cancelGetCurrentLocation(false);
		singleListener.reset();
		singleClient = buildClient(singleListener);
		status = 1;
		singleClient.connect();
		return true;
	}

	/**
	 * Starts location updates; false when no location may be asked for.
	 */
	public boolean getUpdateLocation() {
		if (!hasPermission()) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), "No location permission.");
			return false;
		}
		stopUpdates();
		updateListener = new GoogleLocationListener(this);
		updateListener.setMode((short) 1);
		updateListener.setLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(UPDATE_INTERVAL).setFastestInterval(UPDATE_INTERVAL / 5));
		updateClient = buildClient(updateListener);
		updateClient.connect();
		return true;
	}

	/**
	 * Ends a pending one-shot request; with stopUpdates the location updates stop too.
	 */
	public void cancelGetCurrentLocation(boolean stopUpdates) {
		if (singleClient != null) {
			singleClient.disconnect();
			singleClient = null;
		}
		status = 0;
		if (stopUpdates)
			stopUpdates();
	}

	private void stopUpdates() {
		if (updateClient != null) {
			if (updateClient.isConnected())
				LocationServices.FusedLocationApi.removeLocationUpdates(updateClient, updateListener);
			updateClient.disconnect();
			updateClient = null;
		}
	}

	/**
	 * A null location means none was available.
	 */
	protected void onGetNewLocation(Location location) {
		status = 0;
		if (location == null) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), "No location available.");
			return;
		}
		MapLocation mapLocation = new MapLocation(location.getLongitude(), location.getLatitude());
		map.setCurrentLocationValue(mapLocation, location);
		if ((map.getMode() & Map.MODE_TRACK_USER) != 0)
			map.setLocation(mapLocation);
	}

	private GoogleApiClient buildClient(GoogleLocationListener listener) {
		GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(listener).addOnConnectionFailedListener(listener).build();
		listener.setLocationClient(client);
		return client;
	}

	private boolean hasPermission() {
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Whether location is a better fix than currentBestLocation.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null)
			return true;
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > TWO_MINUTES)
			return true;
		if (timeDelta < -TWO_MINUTES)
			return false;
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		boolean isNewer = timeDelta > 0;
		if (accuracyDelta < 0)
			return true;
		if (isNewer && accuracyDelta == 0)
			return true;
		boolean sameProvider = location.getProvider() == null ? currentBestLocation.getProvider() == null : location.getProvider().equals(currentBestLocation.getProvider());
		return isNewer && accuracyDelta <= 200 && sameProvider;
	}
}
