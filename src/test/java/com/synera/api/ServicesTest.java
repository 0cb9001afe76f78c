/*
 * Robolectric tests of the map's online services, judged by the requests OnlineServices recorded:
 * tag pins loaded per visible zoom-15 tile, addresses from the address service, and the device
 * location delivered once, cancelled by a pan and streamed while tracking. Answers come on other
 * threads or later frames, so each test polls with drawUntil or waitUntil. The last test traces
 * MapLocationManager.isBetterLocation over hand-made fixes.
 */
package com.synera.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OnlineServices;

/**
 * Tags from the cluster service, the address service and the current location.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/** Distinct tiles of zoom 15 asked of the cluster service with a query ending in query. */
	private static int tilesAsked(String query) {
		// A set, because the same tile is asked again on later frames; the count is of distinct
		// tiles.
		Set<String> tiles = new HashSet<String>();
		for (String asked : OnlineServices.requestsTo(Map.DEFAULT_TAG_SERVER + "epsg3857/15/"))
			if (asked.endsWith(query))
				tiles.add(asked);
		return tiles.size();
	}

	@Test
	public void tagPinsComeFromTheClusterServicePerVisibleTile() throws Exception {
		MapHarness h = new MapHarness();
		IPinListener listener = new PinTest.Recorder();
		h.map.setTagListener(listener);
		// The first add of a name returns true and the repeat false, leaving one entry in getTag.
		assertTrue(h.map.addTag("traffic"));
		assertFalse(h.map.addTag("traffic"));
		assertEquals(Arrays.asList("traffic"), h.map.getTag());
		// Waits for the two pins answered and for all 15 visible tiles to have been asked with
		// exactly this query.
		assertTrue(h.drawUntil(() -> h.map.getAllPin().length == 2 && tilesAsked("/th?tag[0]=traffic&key=null") == 15));
		for (Pin p : h.map.getAllPin()) {
			JSONObject tag = new JSONObject(p.getTag());
			assertEquals("tag", tag.getString("type"));
			// Tag pins are fixed to zoom 15, the zoom of their tile, with weight 99 and a
			// listener.
			assertEquals(15, p.getMinZoom());
			assertEquals(15, p.getMaxZoom());
			assertEquals(99, p.getWeight());
			assertTrue(p.hasListener());
		}
		assertTrue(h.drawUntil(() -> OnlineServices.requestsTo(Map.DEFAULT_TAG_ICON_URL + "icons_1x/traffic.png").size() > 0));

		assertTrue(h.map.removeTag("traffic"));
		assertTrue(MapHarness.waitUntil(() -> h.map.getAllPin().length == 0));
	}

	@Test
	public void tagRequestAsksOnlyTagsInZoomRangeInOrder() throws Exception {
		MapHarness h = new MapHarness();
		h.map.addTag("gas");
		h.map.addTag("hospital", 16, 20);
		h.map.addTag("traffic", 10, 15);
		// Only tags whose range holds zoom 15 are asked: gas with its default range and traffic at
		// 10 to 15, not hospital at 16 to 20, so traffic becomes tag[1] and adding order is kept.
		assertTrue(h.drawUntil(() -> h.map.getAllPin().length == 3 && tilesAsked("/th?tag[0]=gas&tag[1]=traffic&key=null") == 15));
		assertTrue(OnlineServices.requestsTo("hospital").isEmpty());
	}

	@Test
	public void addressComesFromTheAddressService() throws Exception {
		MapHarness h = new MapHarness();
		final List<String> got = new ArrayList<String>();
		// Longitude comes first, as lon=100.542 in the URL below shows.
		h.map.getAddress(new MapLocation(100.5420, 13.7300), got::add);
		assertTrue(MapHarness.waitUntil(() -> got.size() == 1));
		assertEquals("Lumphini Park", new JSONObject(got.get(0)).getString("name"));
		h.map.getAddress(got::add);
		assertTrue(MapHarness.waitUntil(() -> got.size() == 2));
		assertEquals("Silom", new JSONObject(got.get(1)).getString("name"));
		// Trailing zeros are dropped, 100.5420 as 100.542 and 13.7300 as 13.73, and this query
		// ends with an empty key.
		assertTrue(OnlineServices.requestsTo(Map.DEFAULT_ADDRESS_URL + "?lon=100.542&lat=13.73&locale=th&key=").size() > 0);
	}

	private static Location fix(String provider, double lon, double lat, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void currentLocationOnceAndByUpdatesWithTracking() throws Exception {
		MapHarness h = new MapHarness();
		final List<Location> got = new ArrayList<Location>();
		h.map.setLocationListener((where, raw) -> got.add(raw));
		// Without location permission the request is refused at once.
		assertFalse(h.map.getCurrentLocation());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) h.activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		long now = System.currentTimeMillis();
		// The GPS fix is a minute old at 5 m accuracy; the network fix is current at 50 m.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 100.51, 13.71, now - 60000, 5));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 100.52, 13.72, now, 50));
		assertTrue(h.map.getCurrentLocation());
		MapHarness.idle();
		assertEquals(1, got.size());
		// The newer, less accurate network fix is the one delivered.
		assertEquals(100.52, got.get(0).getLongitude(), 0);

		// A user's pan ends a pending request.
		assertTrue(h.map.getCurrentLocation());
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_MOVE, 200, 400);
		h.touch(MotionEvent.ACTION_UP, 200, 400);
		MapHarness.idle();
		assertEquals(1, got.size());

		// Location updates and following the user are set together.
		h.map.setMode((short) (Map.MODE_UPDATING_LOCATION | Map.MODE_TRACK_USER));
		MapHarness.idle();
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 100.60, 13.80, now + 1000, 5));
		MapHarness.idle();
		// With tracking on, the update reaches the listener and recentres the map.
		assertEquals(100.60, got.get(got.size() - 1).getLongitude(), 0);
		assertEquals(100.60, h.map.getLocation().lon, 1e-5);
		assertEquals(13.80, h.map.getLocation().lat, 1e-5);

		// Normal mode stops updates, so the later fix reaches no listener.
		h.map.setMode(Map.MODE_NORMAL);
		int before = got.size();
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 100.70, 13.90, now + 2000, 5));
		MapHarness.idle();
		assertEquals(before, got.size());
	}

	@Test
	public void betterLocationRule() {
		long t = 1_000_000_000L;
		Location current = fix("gps", 0, 0, t, 10);
		// With no current fix, any fix is better.
		assertTrue(MapLocationManager.isBetterLocation(current, null));
		// 121 s newer wins even at 500 m from another provider; 121 s older loses even at 1 m.
		assertTrue(MapLocationManager.isBetterLocation(fix("net", 0, 0, t + 121000, 500), current));
		assertFalse(MapLocationManager.isBetterLocation(fix("gps", 0, 0, t - 121000, 1), current));
		// Inside that window a more accurate fix wins though 1 s older; an equally accurate one
		// wins by being 1 s newer.
		assertTrue(MapLocationManager.isBetterLocation(fix("net", 0, 0, t - 1000, 5), current));
		assertTrue(MapLocationManager.isBetterLocation(fix("net", 0, 0, t + 1000, 10), current));
		// 140 m less accurate but newer wins only from the same provider; 290 m less loses even
		// then.
		assertTrue(MapLocationManager.isBetterLocation(fix("gps", 0, 0, t + 1000, 150), current));
		assertFalse(MapLocationManager.isBetterLocation(fix("net", 0, 0, t + 1000, 150), current));
		assertFalse(MapLocationManager.isBetterLocation(fix("gps", 0, 0, t + 1000, 300), current));
		// Older and no more accurate loses.
		assertFalse(MapLocationManager.isBetterLocation(fix("gps", 0, 0, t - 1000, 10), current));
	}
}
