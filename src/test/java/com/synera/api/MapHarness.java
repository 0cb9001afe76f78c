/*
 * Stands in for a device running the map: it starts the stubbed online services, hosts a MapView
 * in a Robolectric activity and calls the renderer's surface and draw callbacks itself on the test
 * thread. Work posted to the paused main looper runs only when idle or idleFor is called, so tests
 * pair each touch or frame with one of them. The touch helpers build MotionEvents and dispatch
 * them to the view. map is usable only once the constructor has idled the looper, and private map
 * state is read by reflection through field.
 */
package com.synera.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.OnlineServices;

/**
 * Hosts a MapView in an Activity and plays the GL thread's part, as an app on a device would.
 */
class MapHarness {
	/**
	 * The surface size given to the renderer; the tests take its centre (240, 400) as the screen
	 * point of the map's location.
	 */
	static final int WIDTH = 480, HEIGHT = 800;
	final Activity activity;
	final MapView view;
	Map map;
	/**
	 * Filled by the map's message listener; a copy-on-write list lets tests read the latest entry
	 * while more are added.
	 */
	final List<String> messages = new CopyOnWriteArrayList<String>();

	MapHarness() throws Exception {
		this(Environment.MEDIA_MOUNTED);
	}

	/** A device whose external storage is in state storage. */
	MapHarness(String storage) throws Exception {
		ShadowEnvironment.setExternalStorageState(storage);
		OnlineServices.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new MapView(activity);
		activity.setContentView(view);
		// map stays null until this listener runs; the idle() below drains the looper so it has
		// run before setMessageListener is called.
		view.setListener(m -> map = m);
		// The renderer's callbacks are invoked here directly, with null GL arguments and the WIDTH
		// x HEIGHT size, in place of a GL thread.
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		idle();
		map.setMessageListener(m -> messages.add(m));
	}

	/** The app's manifest meta-data: the map key. */
	static void setApiKey(String key) {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// Replaces the whole meta-data bundle of the app's own package info with one holding only
		// the key, so any earlier entries are dropped.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name);
		Bundle meta = new Bundle();
		meta.putString("synera.map.key", key);
		info.applicationInfo.metaData = meta;
	}

	static void idle() {
		// Runs every task already due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		// Advances the looper clock by millis and runs tasks as they fall due; this is how tap and
		// long-press timeouts are passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// One frame: draw, run what the draw posted, then sleep 20 ms of real time so work on
			// other threads can progress.
			view.renderer.onDrawFrame(null);
			idle();
			Thread.sleep(20);
		}
	}

	/** Draws frames until done holds; false after about 15 seconds. */
	boolean drawUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of about 30 ms each (20 ms in frames plus 10 ms here) make the 15 seconds;
		// done is checked once more after the last round.
		for (int i = 0; i < 500; i++) {
			if (done.getAsBoolean())
				return true;
			frames(1);
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
		// Like drawUntil but draws no frames: up to 500 idles 20 ms apart, about 10 seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	/** Layers of the current zoom's tiles named name that have drawn a texture. */
	int drawnTiles(String name) {
		@SuppressWarnings("unchecked")
		HashMap<Integer, HashMap<Long, Map.Tile>> dict = (HashMap<Integer, HashMap<Long, Map.Tile>>) field(map, "tileDict");
		int n = 0;
		synchronized (dict) {
			for (Map.Tile t : dict.get(map.getZoom()).values())
				for (Map.Tile.EachLayerOfTile e : t.layers)
					if (e.layer.layerName.equals(name) && e.tileIsDrawn)
						n++;
		}
		return n;
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField searches only o's own class, so fields declared in a superclass are
			// not found; reflection failures become IllegalStateException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	boolean touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; the return value tells whether the view
		// consumed the event.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		return view.dispatchTouchEvent(e);
	}

	/** A two-finger event at (x0, y0) and (x1, y1). */
	void touch2(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[][] xy = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i][0];
			coords[i].y = xy[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Two pointers with ids 0 and 1; the other arguments are zero meta and button state,
		// precision 1, and zero device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers go down at from, move to to in steps, and lift. */
	void twoFingers(float[] from, float[] to) {
		// Encodes pointer index 1 into the action, so the second finger goes down and up while the
		// first stays down.
		int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch2(MotionEvent.ACTION_POINTER_DOWN | pointer, from[0], from[1], from[2], from[3]);
		float[] at = from.clone();
		for (int i = 1; i <= 10; i++) {
			idleFor(20);
			for (int k = 0; k < 4; k++)
				at[k] = from[k] + (to[k] - from[k]) * i / 10;
			touch2(MotionEvent.ACTION_MOVE, at[0], at[1], at[2], at[3]);
		}
		touch2(MotionEvent.ACTION_POINTER_UP | pointer, to[0], to[1], to[2], to[3]);
		touch(MotionEvent.ACTION_UP, to[0], to[1]);
		idle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// 400 ms is longer than the platform's double-tap timeout, so the tap is settled as a
		// single tap and the next tap starts fresh.
		idleFor(400);
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			idleFor(50);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		// Holding still for 200 ms before lifting keeps the release slow, unlike the fling test,
		// which lifts right after moving.
		idleFor(200);
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle();
	}
}
