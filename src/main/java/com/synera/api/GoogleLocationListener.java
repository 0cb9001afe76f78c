/*
 * Feeds device locations from the fused location provider of Google Play services into a
 * MapLocationManager. The caller sets the GoogleApiClient, the LocationRequest and a mode, and
 * connecting the client drives everything through onConnected. In mode 0 a single last-known fix
 * is read, forwarded only if MapLocationManager.isBetterLocation prefers it over the remembered
 * fix, and the client is then disconnected. In mode 1 continuous updates are requested, and each
 * update goes straight to onGetNewLocation. The remembered fix in currentLocation is the only
 * state kept between calls, and reset clears it.
 */
package com.synera.api;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.synera.api.logging.LDLog;

public class GoogleLocationListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

	private MapLocationManager mlm;
	private GoogleApiClient locationClient;
	/**
	 * Best fix accepted so far in mode 0, used as the baseline for isBetterLocation; null until
	 * the first accepted fix or after reset.
	 */
	private Location currentLocation;
	private LocationRequest locationRequest;
	// 0 = get last location once, 1 = request location updates
	private short mode = 0;
	
	public GoogleLocationListener(MapLocationManager mlm){
		this.mlm = mlm;
	}
	
	public void setLocationClient(GoogleApiClient locationClient){
		this.locationClient = locationClient;
	}

	public void setLocationRequest(LocationRequest locationRequest){
		this.locationRequest = locationRequest;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Connection failed" );
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if(mode == 0){
			Location currentLoc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
			if(currentLoc != null){
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Google play location! " + currentLoc.getLatitude() + "," + currentLoc.getLongitude() + "," + currentLoc.getAccuracy());

				// A fix that is not better is dropped without any callback, so the manager hears
				// nothing in that case.
				if(MapLocationManager.isBetterLocation(currentLoc, currentLocation)){
					currentLocation = currentLoc;	
					mlm.onGetNewLocation(currentLoc);
				}
				
			}
			else{
				LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Google play location not available.");
				// A null location tells the manager that no fix is available.
				mlm.onGetNewLocation(null);
			}
			
			// Mode 0 is one-shot, so the client disconnects after the single read.
			locationClient.disconnect();
		}
		else if(mode == 1){
			// Needs setLocationRequest to have been called first. Updates arrive in
			// onLocationChanged.
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Suspended" );
		
	}

	@Override
	public void onLocationChanged(Location location) {
		LDLog.log(1, this.getClass().getSimpleName(), "Google play update location." );
		// Updates are passed on without the isBetterLocation comparison and without changing
		// currentLocation.
		mlm.onGetNewLocation(location);
	}

	public void setMode(short m){
		mode = m;
	}
	
	/**
	 * After this, the next mode-0 fix is compared against null.
	 */
	public void reset(){
		currentLocation = null;
	}
	
}
