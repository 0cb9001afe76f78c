/*
 * Checks the map as a user sees it through MapView: its starting place and zoom, moving by
 * setLocation, pan and drag, flinging, zoom limits and listeners, pinch and double-tap zoom,
 * rotation, tilt and compass, screen offsets, touch settings and click callbacks. Every test
 * builds a fresh MapHarness, sends touches through its helpers and advances the paused main
 * looper, or sleeps in real time where the map is expected to move by itself. Rotation results are
 * read from the renderer's matrix through the drawn helper.
 */
package com.synera.api;

import static org.junit.Assert.*;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The map shown through MapView, moved, zoomed and turned by calls and touch.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	@Test
	public void showsMapAndDrawsFrames() throws Exception {
		MapHarness h = new MapHarness();
		assertNotNull("onMapCreated", h.map);
		// The expected defaults are zoom 15 at the starting location, with touch on.
		assertEquals(15, h.map.getZoom());
		assertEquals(100.52932, h.map.getLocation().lon, 1e-5);
		assertEquals(13.722634, h.map.getLocation().lat, 1e-5);
		assertTrue(h.map.isEnableTouch());
		h.frames(5);
		// Drawing frames is expected to fill the tile dict.
		assertTrue(h.map.getCountTileInTileDict() > 0);
	}

	@Test
	public void movesByCallsAndByTouch() throws Exception {
		MapHarness h = new MapHarness();
		final List<String> status = new ArrayList<String>();
		h.map.setStatusListener(new IStatusListener() {
			public void onScale(float f) {
			}

			public void onMapStatusUpdated(MapLocation loc, int zoom, float rot, String mode, boolean isSet) {
				status.add(mode + ":" + isSet);
			}
		});
		h.map.setLocation(new MapLocation(100.6, 13.8));
		assertEquals(100.6, h.map.getLocation().lon, 1e-5);
		assertEquals(13.8, h.map.getLocation().lat, 1e-5);
		// A non-animated setLocation takes effect at once, and the centre's x equals the converted
		// longitude.
		assertEquals(Map.lonToLocationX(100.6), h.map.getCx(), 1e-9);
		assertTrue(status.contains("change location:true"));

		long duration = h.map.setLocation(new MapLocation(100.5, 13.7), true);
		// An animated move returns its length in ms, expected to be between 300 and 1500; the
		// target is reached only after the looper has run.
		assertTrue(duration >= 300 && duration <= 1500);
		assertTrue(MapHarness.waitUntil(() -> Math.abs(h.map.getLocation().lon - 100.5) < 1e-5));

		double lon = h.map.getLocation().lon, lat = h.map.getLocation().lat;
		// The finger moves 100 px left and 100 px up from the screen centre.
		h.drag(240, 400, 140, 300);
		// Dragging left and up brings what lay right and below to the centre.
		assertTrue(h.map.getLocation().lon > lon);
		assertTrue(h.map.getLocation().lat < lat);
		assertTrue(status.contains("move location:true"));
	}

	@Test
	public void panIsBoundedPerAxis() throws Exception {
		MapHarness h = new MapHarness();
		float y = h.map.getPanY();
		// An x of 1e12 is expected to be refused, leaving the longitude where it was; the y passed
		// is the current one.
		h.map.pan(1e12f, y, false);
		assertEquals(100.52932, h.map.getLocation().lon, 1e-5);
		// A 10 px pan along x alone is accepted while y stays put, so each axis is bounded on its
		// own.
		h.map.pan(h.map.getPanX() + 10, y, false);
		assertEquals(y, h.map.getPanY(), 0);
		assertNotEquals(100.52932, h.map.getLocation().lon, 1e-7);
	}

	@Test
	public void flingKeepsMovingUntilCancelled() throws Exception {
		MapHarness h = new MapHarness();
		double lon = h.map.getLocation().lon;
		h.touch(MotionEvent.ACTION_DOWN, 400, 400);
		MapHarness.idleFor(10);
		// 100 px in 10 ms, then another 100 px in 10 ms before lifting, so the release carries
		// leftward speed.
		h.touch(MotionEvent.ACTION_MOVE, 300, 400);
		MapHarness.idleFor(10);
		h.touch(MotionEvent.ACTION_UP, 200, 400);
		// The test sleeps instead of idling the looper, so it expects the fling to advance without
		// it.
		Thread.sleep(100);
		double moving = h.map.getLocation().lon;
		assertTrue(moving > lon);
		// After cancelUserFling and a short settle, two readings 100 ms apart must match exactly.
		h.view.cancelUserFling();
		Thread.sleep(50);
		double stopped = h.map.getLocation().lon;
		Thread.sleep(100);
		assertEquals(stopped, h.map.getLocation().lon, 0);
	}

	@Test
	public void zoomsWithinLimitsAndTellsListeners() throws Exception {
		MapHarness h = new MapHarness();
		final List<String> calls = new ArrayList<String>();
		final CountDownLatch finished = new CountDownLatch(1);
		h.map.setZoomListener(new IZoomListener() {
			public void preZoom(int z) {
				calls.add("pre" + z);
			}

			public void postZoom(int z) {
				calls.add("post" + z);
			}

			public void finishZoomAnimation(int z) {
				calls.add("finish" + z);
				finished.countDown();
			}
		});
		// No status listener is set: postZoom is still called.
		assertTrue(h.map.setZoom(17));
		assertEquals(17, h.map.getZoom());
		// At zoom 17, two levels in from 15, the expected scale is 1/8.
		assertEquals(1f / 8, h.map.getScale(), 0);
		// preZoom gets the zoom before the change and postZoom gets the new one.
		assertEquals(List.of("pre15", "post17"), calls);

		assertTrue(h.map.setZoom(12, true));
		// The test waits on the latch without idling the looper, so finishZoomAnimation is
		// expected to arrive from another thread.
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals(12, h.map.getZoom());
		assertTrue(calls.contains("finish12"));

		// Lowering the maximum to 13 returns the new limit; from zoom 12 one zoomIn succeeds and
		// later ones, animated or not, are refused.
		assertEquals(13, h.map.setMaxZoom(13));
		assertTrue(h.map.zoomIn(false));
		assertFalse(h.map.zoomIn(false));
		assertFalse(h.map.zoomIn(true));
		assertEquals(13, h.map.getZoom());
		assertEquals(11, h.map.setMinZoom(11));
		// Animated zoomIn and zoomOut tell the map's listener when they finish.
		assertTrue(h.map.zoomOut(true));
		assertTrue(MapHarness.waitUntil(() -> calls.get(calls.size() - 1).equals("finish12")));
		assertEquals(12, h.map.getZoom());
		assertTrue(h.map.zoomIn(true));
		assertTrue(MapHarness.waitUntil(() -> calls.get(calls.size() - 1).equals("finish13")));
		// 21 is above the maximum of 13 and 0 is below the minimum of 11, so both calls return
		// false.
		assertFalse(h.map.setZoom(21));
		assertFalse(h.map.setZoom(0, true));
	}

	@Test
	public void pinchAndDoubleTapZoom() throws Exception {
		MapHarness h = new MapHarness();
		final List<Float> scales = new ArrayList<Float>();
		h.map.setStatusListener(new IStatusListener() {
			public void onScale(float f) {
				scales.add(f);
			}

			public void onMapStatusUpdated(MapLocation loc, int zoom, float rot, String mode, boolean isSet) {
			}
		});
		float step = h.map.zoomStep;
		// The fingers start 300 px apart and end 300 + 2 * step apart, each moving out by one
		// step.
		h.twoFingers(new float[] { 90, 400, 390, 400 }, new float[] { 90 - step, 400, 390 + step, 400 });
		assertFalse(scales.isEmpty());
		// Spreading by two zoomSteps is two levels.
		assertEquals(17, h.map.getZoom());
		// The pinch lands on the same whole level and scale as setZoom(17).
		assertEquals(1f / 8, h.map.getScale(), 0);

		// Two taps 50 ms apart make a double tap, which is expected to zoom one level in.
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		MapHarness.idleFor(50);
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		assertTrue(MapHarness.waitUntil(() -> h.map.getZoom() == 18));
	}

	@Test
	public void rotatesTiltsAndFollowsCompass() throws Exception {
		MapHarness h = new MapHarness();
		h.map.setCanRotate(true);
		h.map.rotate(30, false);
		assertEquals(30, h.map.getRotate(), 0);
		h.map.rotate(-170, true);
		assertTrue(MapHarness.waitUntil(() -> Math.abs(h.map.getRotate() + 170) < 0.01));
		// A turn across 180 that is cut short stays within 180 either way.
		h.map.rotate(170, true);
		// The 40 ms sleep lets the first animation run part of the way before the second one,
		// across ±180, starts.
		Thread.sleep(40);
		h.map.rotate(-170, true);
		assertTrue(Math.abs(h.map.getRotate()) <= 180);
		assertTrue(MapHarness.waitUntil(() -> Math.abs(h.map.getRotate() + 170) < 0.01));

		// A two-finger twist turns the map.
		h.twoFingers(new float[] { 140, 400, 340, 400 }, new float[] { 140, 300, 340, 500 });
		// The left finger moves up and the right one down; from -170 the rotation is expected to
		// fall below -170.
		assertTrue(h.map.getRotate() < -170);

		h.map.setCanTilt(true);
		h.map.setTilt(20);
		assertEquals(20, h.map.getTilt(), 0);
		// Both fingers move up together by 400 px; the tilt is expected to stop at MAX_TILT rather
		// than go past it.
		h.twoFingers(new float[] { 140, 400, 340, 400 }, new float[] { 140, 0, 340, 0 });
		assertEquals(Map.MAX_TILT, h.map.getTilt(), 0);

		h.map.setTilt(0);
		h.map.setCanRotateCamera(true);
		// Turning on camera rotation turns canRotate off.
		assertFalse(h.map.isCanRotate());
		// A counter-clockwise twist turns the drawn north counter-clockwise, with the fingers.
		h.twoFingers(new float[] { 140, 400, 340, 400 }, new float[] { 140, 500, 340, 300 });
		// The map direction (0, 1) is expected to be drawn with a negative x.
		assertTrue(drawn(h, 0, 1)[0] < 0);
		// With the camera turned, the map still follows a drag to the right.
		float x = h.map.getPanX(), y = h.map.getPanY();
		h.drag(140, 400, 340, 400);
		// The pan change is projected as a direction, so only its orientation on screen is
		// compared.
		float[] moved = drawn(h, h.map.getPanX() - x, h.map.getPanY() - y);
		assertTrue(moved[0] > 0);
		// The drawn move must be nearly horizontal, with y over x within 0.02 of zero.
		assertEquals(0, moved[1] / moved[0], 0.02);

		h.map.setMode(Map.MODE_COMPASS);
		h.map.setCanRotate(true);
		h.map.rotate(0, false);
		for (int i = 0; i < 40; i++) {
			// Gravity along z means the device lies flat.
			h.map.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f));
			// North lies along the device's x axis, so it faces 90 degrees off north.
			h.map.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f));
		}
		// The pair is fed 40 times before the check; a heading of 90 is accepted with either sign.
		assertTrue(MapHarness.waitUntil(() -> Math.abs(Math.abs(h.map.getRotate()) - 90) < 1));
	}

	/** A map direction (x, y) as the renderer draws it, after the GL thread's next size change. */
	private static float[] drawn(MapHarness h, float x, float y) {
		// w = 0 makes the vector a direction, so the matrix's translation does not enter v.
		h.view.renderer.onSurfaceChanged(null, MapHarness.WIDTH, MapHarness.HEIGHT);
		float[] v = new float[4];
		Matrix.multiplyMV(v, 0, (float[]) MapHarness.field(h.view.renderer, "mMVPMatrix"), 0, new float[] { x, y, 0, 0 }, 0);
		return v;
	}

	private static SensorEvent event(int type, float... values) {
		return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build();
	}

	@Test
	public void offsetsWidenTheDrawnArea() throws Exception {
		MapHarness h = new MapHarness();
		h.frames(1);
		// The second line of the latest map message is taken as the record of the drawn area.
		String before = h.messages.get(h.messages.size() - 1).split("\n")[1];
		h.map.setScreenOffsetX(600);
		h.map.setScreenOffsetY(600);
		h.frames(1);
		String after = h.messages.get(h.messages.size() - 1).split("\n")[1];
		assertNotEquals(before, after);
		assertEquals(600, h.map.getScreenOffsetX());
		// With tilt the height of the drawn area follows the Y offset alone.
		h.map.setScreenOffsetY(0);
		h.map.setCanTilt(true);
		h.frames(1);
		String tilted = h.messages.get(h.messages.size() - 1).split("\n")[1];
		h.map.setScreenOffsetX(0);
		h.frames(1);
		String tiltedNoX = h.messages.get(h.messages.size() - 1).split("\n")[1];
		// Splitting at 'x' or '=' picks the field being compared; it must not change when the X
		// offset returns to 0.
		assertEquals(tilted.split("[x=]")[1], tiltedNoX.split("[x=]")[1]);
	}

	@Test
	public void touchSettingsAreHonoured() throws Exception {
		MapHarness h = new MapHarness();
		final List<Boolean> disallowed = new ArrayList<Boolean>();
		FrameLayout parent = new FrameLayout(h.activity) {
			@Override
			public void requestDisallowInterceptTouchEvent(boolean b) {
				disallowed.add(b);
				super.requestDisallowInterceptTouchEvent(b);
			}
		};
		((android.view.ViewGroup) h.view.getParent()).removeView(h.view);
		parent.addView(h.view);
		h.activity.setContentView(parent);

		h.map.setEnableTouch(false);
		double lon = h.map.getLocation().lon;
		h.drag(240, 400, 100, 400);
		// With touch off, the drag leaves the longitude exactly where it was.
		assertEquals(lon, h.map.getLocation().lon, 0);

		h.map.setEnableTouch(true);
		h.map.setDisableTouchWhenMoving(true);
		h.map.setLocation(new MapLocation(101, 14), true);
		Thread.sleep(50);
		// During the animated move, with setDisableTouchWhenMoving on, the view refuses the down
		// event; isIgnoreTouch is expected to clear once the move ends.
		assertFalse(h.touch(MotionEvent.ACTION_DOWN, 240, 400));
		assertTrue(MapHarness.waitUntil(() -> !h.map.isIgnoreTouch()));

		h.drag(240, 400, 100, 400);
		// By default a drag never asks the parent to stop intercepting.
		assertFalse(disallowed.contains(true));
		h.map.setNeverAllowParentInterceptTouchEvent(true);
		h.drag(240, 400, 100, 400);
		assertTrue(disallowed.contains(true));
		disallowed.clear();
		h.map.setNeverAllowParentInterceptTouchEvent(false);
		// setDrawerChild on its own also makes drags send that request.
		h.map.setDrawerChild(true);
		h.drag(240, 400, 100, 400);
		assertTrue(disallowed.contains(true));
	}

	@Test
	public void mapClicksReachTheClickListener() throws Exception {
		MapHarness h = new MapHarness();
		final List<Object> got = new ArrayList<Object>();
		h.map.setClickListener(new IClickListener() {
			public void onClick(MapLocation l, int type) {
				got.add("click:" + type + ":" + l.lon);
			}

			public void onDoubleClick(MapLocation l, int type) {
				got.add("double:" + type);
			}

			public void onLongClick(Bundle b) {
				got.add(b);
			}
		});
		h.tap(240, 400);
		// The first seven characters hold the kind and the type; the longitude starts at index 8,
		// and a tap on the centre must give the centre's longitude within 1e-3.
		assertEquals("click:0", ((String) got.get(0)).substring(0, 7));
		assertEquals(h.map.getLocation().lon, Double.parseDouble(((String) got.get(0)).substring(8)), 1e-3);

		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		MapHarness.idleFor(800);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		Bundle b = (Bundle) got.get(1);
		// A long press at the centre reports the centre's latitude, zoom 15 and the tile number
		// that locationToTileNumber gives for that place and zoom.
		assertEquals(h.map.getLocation().lat, b.getDouble(Map.LONGCLICK_BUNDLE_LAT), 1e-4);
		assertEquals(15, b.getInt(Map.LONGCLICK_BUNDLE_ZOOMLEVEL));
		assertEquals(Map.locationToTileNumber(h.map.getLocation(), 15), b.getLong(Map.LONGCLICK_BUNDLE_TILENUMBER));

		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		MapHarness.idleFor(50);
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		// A double tap reports type 2, where the single tap reported 0.
		assertEquals("double:2", got.get(2));
	}
}
