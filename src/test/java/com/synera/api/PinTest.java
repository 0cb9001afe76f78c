/*
 * Exercises pins on a live map: icons loaded from the stubbed online services, from resources or
 * from caller bitmaps, ordering by weight, zoom ranges, moving, freezing, hit boxes for taps, long
 * presses and double taps, popups, bounds and overlay loading. Recorder turns each listener call
 * into a string, so a test can assert which pin got which event and which other pins lay under the
 * touch. Draw loops wait for icons to load before touching, because the tests expect a pin's size
 * to come from its icon. GlRecorder replaces two GLES20 calls in one test so the matrix used for
 * each bound texture can be compared.
 */
package com.synera.api;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import stubs.OnlineServices;

/**
 * Pins, touches on them, popups, bounds and overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
	/**
	 * The base address that pin() puts before icon file names; the stub services record requests,
	 * and requestsTo counts them by file name.
	 */
	private static final String ICON = "http://api.synera.com/map/images/icons_1x/";

	/** Records every pin event as "kind:tag:others". */
	static class Recorder implements IPinListener {
		final List<String> events = new ArrayList<String>();

		private boolean add(String kind, Pin p, Pin[] others) {
			// Every other tag is followed by a comma, so one other pin gives "heavy," and none
			// gives an empty tail.
			StringBuilder s = new StringBuilder(kind + ":" + p.getTag() + ":");
			for (Pin o : others)
				s.append(o.getTag()).append(',');
			events.add(s.toString());
			// Returns true for every event, marking it as handled.
			return true;
		}

		public boolean onPinClick(Pin p, Pin[] others) {
			return add("click", p, others);
		}

		public boolean onPinLongClick(Pin p, Pin[] others) {
			return add("long", p, others);
		}

		public boolean onPinDoubleClick(Pin p, Pin[] others) {
			return add("double", p, others);
		}
	}

	private static Pin pin(MapLocation at, String tag, String icon, IPinListener listener) {
		// The icon name is appended to ICON, so an empty name yields ICON alone.
		Pin p = new Pin(at, ICON + icon);
		p.setTag(tag);
		p.setListener(listener);
		return p;
	}

	@Test
	public void pinsLoadSharedImagesAndDrawInWeightOrderWithinZoom() throws Exception {
		MapHarness h = new MapHarness();
		MapLocation c = h.map.getLocation();
		Pin a = pin(c, "a", "shared.png", null);
		a.setWeight(1);
		h.map.pushPin(a);
		// The icon is expected to load at 32 x 48.
		assertTrue(h.drawUntil(() -> a.realWidth == 32 && a.realHeight == 48));
		h.frames(3);
		Pin b = pin(new MapLocation(c.lon + 0.001, c.lat), "b", "shared.png", null);
		b.setWeight(5);
		h.map.pushPin(b);
		assertTrue(h.drawUntil(() -> b.realWidth == 32));
		// Two pins share one icon file and only one request for it is expected, so the loaded
		// image is shared.
		assertEquals(1, OnlineServices.requestsTo("shared.png").size());
		// b's weight of 5 puts it ahead of a, whose weight is 1.
		assertEquals(Arrays.asList(b, a), Arrays.asList(h.map.getAllPin()));

		Pin res = new Pin(c, android.R.drawable.ic_menu_add, h.activity);
		Bitmap own = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		Pin mine = new Pin(c, own);
		Pin far = pin(c, "far", "shared.png", null);
		// A minimum zoom of 16 is above the current 15, so far is outside its range.
		far.setMinZoom(16);
		h.map.pushPin(res);
		h.map.pushPin(mine);
		h.map.pushPin(far);
		assertTrue(h.drawUntil(() -> res.realWidth > 0 && mine.realWidth == 20));
		// The map must leave the caller's bitmap unrecycled.
		assertFalse(own.isRecycled());
		// Five pins were pushed and the count is expected to end in 4, one fewer, which fits far
		// being out of range.
		assertTrue(h.messages.get(h.messages.size() - 1).endsWith("Pin=4"));

		assertEquals(Arrays.asList(a), Arrays.asList(h.map.getPinByTag("a")));
		assertTrue(h.map.removePin(a));
		// Removing the same pin a second time reports false.
		assertFalse(h.map.removePin(a));
		h.map.setPinVisibility(false);
		assertFalse(h.map.getPinVisibility());
		h.map.setPinVisibility(true);
		h.map.clearPin();
		assertEquals(0, h.map.getAllPin().length);
	}

	@Test
	public void movingPinSlidesToItsNewPlace() throws Exception {
		MapHarness h = new MapHarness();
		MapLocation c = h.map.getLocation();
		Pin p = pin(c, "move", "move.png", null);
		h.map.pushPin(p);
		assertTrue(h.drawUntil(() -> p.realWidth > 0));
		MapLocation to = new MapLocation(c.lon + 0.002, c.lat);
		// 300 is the slide's length in ms; right after the call the pin is moving and needs a
		// redraw.
		p.setLocation(to, 300);
		assertTrue(p.isMoving && p.rerender);
		MapLocation half = p.getMovingLocation();
		// The moving position starts at the old place and stays short of the target.
		assertTrue(half.lon >= c.lon && half.lon < to.lon);
		assertTrue(h.drawUntil(() -> !p.isMoving && !p.rerender));
		// Once drawing has finished the slide, the moving position equals the target.
		assertEquals(to, p.getMovingLocation());
	}

	@Test
	public void freezeKeepsPinsThatComeBackAndDropsTheRest() throws Exception {
		MapHarness h = new MapHarness();
		MapLocation c = h.map.getLocation();
		Pin kept = pin(c, "kept", "f.png", null), dropped = pin(c, "dropped", "f.png", null);
		h.map.pushPin(kept);
		h.map.pushPin(dropped);
		h.frames(1);
		assertTrue(h.map.freezePin());
		// Freezing a second time returns false.
		assertFalse(h.map.freezePin());
		Pin again = pin(c, "kept", "f.png", null), added = pin(c, "added", "f.png", null);
		h.map.pushPin(again);
		h.map.pushPin(added);
		// While the map is frozen, getAllPin returns the pins pushed since the freeze.
		assertEquals(2, h.map.getAllPin().length);
		h.map.unFreezePin();
		// After unfreeze the original kept object stands in for again, added joins, and dropped,
		// which was not pushed again, is gone.
		assertEquals(Arrays.asList(kept, added), Arrays.asList(h.map.getAllPin()));
	}

	@Test
	public void touchesReachTheRightPin() throws Exception {
		MapHarness h = new MapHarness();
		Recorder r = new Recorder();
		MapLocation c = h.map.getLocation();
		Pin light = pin(c, "light", "t.png", r), heavy = pin(c, "heavy", "t.png", r);
		light.setWeight(1);
		heavy.setWeight(5);
		h.map.pushPin(heavy);
		h.map.pushPin(light);
		assertTrue(h.drawUntil(() -> light.realWidth > 0 && heavy.realWidth > 0));
		// Extra frames place the loaded pins before the taps.
		h.frames(3);
		// The icon is 32 x 48 around the pin; the touch padding is 5 px.
		h.tap(240 + 18, 400);
		// light, with weight 1, receives the click, and heavy is listed as the other pin under the
		// tap.
		assertEquals("click:light:heavy,", r.events.get(0));
		h.tap(240 + 24, 400);
		assertEquals(1, r.events.size());

		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		MapHarness.idleFor(800);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		assertEquals("long:light:heavy,", r.events.get(1));
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		MapHarness.idleFor(50);
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.touch(MotionEvent.ACTION_UP, 240, 400);
		assertEquals("double:light:heavy,", r.events.get(2));
		// The double tap went to the pin, and zoom stays at 15, whereas a double tap on the bare
		// map zooms in.
		assertEquals(15, h.map.getZoom());
	}

	@Test
	public void pinHitBoxFollowsOffsetRotationZoomAndIconSize() throws Exception {
		MapHarness h = new MapHarness();
		Recorder r = new Recorder();
		MapLocation c = h.map.getLocation();
		Pin p = pin(c, "p", "hit.png", r);
		p.offset.set(0, 1);
		Pin tree = pin(new MapLocation(c.lon - 0.005, c.lat), "binarytree-7", "", r);
		h.map.pushPin(p);
		h.map.pushPin(tree);
		// Both pins have their size, the drawn circle included.
		List<?> drawn = (List<?>) MapHarness.field(h.map, "pinDict");
		// Waits until every entry in pinDict has a halfWidth, including the tree pin, which has no
		// icon file.
		assertTrue(h.drawUntil(() -> drawn.stream().allMatch(mp -> (Integer) MapHarness.field(mp, "halfWidth") > 0)));
		h.frames(3);
		// Offset y = 1 moves the box a whole icon height down.
		h.tap(240, 400 - 20);
		// 20 px above the pin is outside the box, which the offset moved down.
		assertTrue(r.events.isEmpty());
		h.tap(240, 400 + 60);
		assertEquals(1, r.events.size());

		// Turned 90 degrees the box is 48 wide.
		h.map.setCanRotate(true);
		h.map.rotate(90, false);
		// 26 px to the right is inside half of 48 plus the 5 px padding, which is 29 px.
		h.tap(240 + 26, 400 + 48);
		assertEquals(2, r.events.size());
		// A long press uses the same box.
		h.touch(MotionEvent.ACTION_DOWN, 240 + 26, 400 + 48);
		MapHarness.idleFor(800);
		h.touch(MotionEvent.ACTION_UP, 240 + 26, 400 + 48);
		// The long press adds the third event, with no other pins listed.
		assertEquals("long:p:", r.events.get(2));
		// Turned 180 degrees the box is the upright one again.
		h.map.rotate(180, false);
		h.tap(240, 400 + 48);
		// This tap is the fourth event.
		assertEquals(4, r.events.size());

		// A binarytree pin is a drawn circle at least 100 px across.
		h.map.rotate(0, false);
		// The tree lies 0.005 degrees west; 0.005 / 360 of 2^20 * 256 / 32 is about 116.5 px, so
		// treeX is about 123.5.
		float treeX = 240 - 0.005f / 360 * (1 << 20) * 256 / 32;
		// 45 px right of the tree's centre is within the 50 px radius of a 100 px circle.
		h.tap(treeX + 45, 400);
		assertEquals("click:binarytree-7:", r.events.get(4));

		// A pin outside its zoom range takes no tap, long press or double tap.
		p.setMinZoom(16);
		h.tap(240, 400 + 48);
		h.touch(MotionEvent.ACTION_DOWN, 240, 400 + 48);
		MapHarness.idleFor(800);
		h.touch(MotionEvent.ACTION_UP, 240, 400 + 48);
		h.touch(MotionEvent.ACTION_DOWN, 240, 400 + 48);
		h.touch(MotionEvent.ACTION_UP, 240, 400 + 48);
		MapHarness.idleFor(50);
		h.touch(MotionEvent.ACTION_DOWN, 240, 400 + 48);
		h.touch(MotionEvent.ACTION_UP, 240, 400 + 48);
		// Only the earlier five events remain: none of the three gestures reached p.
		assertEquals(5, r.events.size());
	}

	@Test
	public void popupOpensAndTakesItsTap() throws Exception {
		MapHarness h = new MapHarness();
		MapLocation c = h.map.getLocation();
		Pin p = pin(c, "popup", "popup.png", null);
		Popup popup = new Popup("Silom", "Bangkok");
		final List<String> taps = new ArrayList<String>();
		// The listener receives the popup and its pin, and records the pin's tag.
		popup.setListener((pp, pin) -> taps.add(pin.getTag()));
		p.setPopup(popup);
		h.map.pushPin(p);
		assertTrue(h.drawUntil(() -> p.realWidth > 0));
		h.tap(240, 400);
		// Tapping the pin opens its popup.
		assertTrue(p.isShowPopup());
		assertTrue(h.drawUntil(() -> !popup.requireReload));
		// Once the popup has reloaded, the test expects animationState 2.
		assertEquals(2, popup.animationState);
		// 200 px above the pin lies on the open popup, which reports the tap.
		h.tap(240, 200);
		assertEquals(Arrays.asList("popup"), taps);
		p.showPopup(false);
		assertFalse(p.isShowPopup());

		// A caller's bitmap has no pointer under it: a tap in its middle is the popup's.
		h.map.removePin(p);
		Pin q = pin(c, "bitmap", "popup.png", null);
		Popup picture = new Popup(Bitmap.createBitmap(150, 70, Bitmap.Config.ARGB_8888));
		picture.setListener((pp, pin) -> taps.add(pin.getTag()));
		q.setPopup(picture);
		h.map.pushPin(q);
		assertTrue(h.drawUntil(() -> q.realWidth > 0));
		h.tap(240, 400);
		assertTrue(h.drawUntil(() -> !picture.requireReload));
		// 35 px up is half of the bitmap's 70 px height above the pin.
		h.tap(240, 400 - 35);
		assertEquals(Arrays.asList("popup", "bitmap"), taps);

		Bitmap own = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		Popup given = new Popup(own);
		// A popup made from a bitmap reports style 2.
		assertEquals(2, given.getPopupStyle());
		// createPopup returns the caller's bitmap itself whatever size is asked for, and it needs
		// no recycling.
		assertSame(own, given.createPopup(-1, -1, h.map));
		assertFalse(given.isRequireRecycle());
		Bitmap bubble = popup.createPopup(280, 100, h.map);
		assertEquals(280, bubble.getWidth());
		// The text bubble is as wide as asked, but 190 px high although 100 was passed.
		assertEquals(190, bubble.getHeight());
	}

	/** Keeps, for each texture bound, the matrix uploaded just before it. */
	@Implements(GLES20.class)
	public static class GlRecorder extends ShadowGLES20 {
		/**
		 * Static, so it spans every draw in the run.
		 */
		static final HashMap<Integer, float[]> matrixOfTexture = new HashMap<Integer, float[]>();
		static float[] last;

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
			// The array is cloned, so later writes to the caller's array do not alter what is
			// recorded.
			last = value.clone();
		}

		@Implementation
		protected static void glBindTexture(int target, int texture) {
			// Files the most recently uploaded matrix under the texture id, whichever uniform
			// location it was sent to.
			matrixOfTexture.put(texture, last);
		}
	}

	/**
	 * GlRecorder is active only for this test, through the Config annotation.
	 */
	@Test
	@Config(shadows = GlRecorder.class)
	public void popupIsDrawnOnItsTiltedPin() throws Exception {
		MapHarness h = new MapHarness();
		MapLocation c = h.map.getLocation();
		Pin p = pin(new MapLocation(c.lon + 0.002, c.lat + 0.002), "popup", "popup.png", null);
		p.setPopup(new Popup("Silom", "Bangkok"));
		h.map.pushPin(p);
		h.map.setCanTilt(true);
		// Tilt is set before the pin loads, so every later draw is tilted.
		h.map.setTilt(30);
		assertTrue(h.drawUntil(() -> p.realWidth > 0));
		p.showPopup(true);
		assertTrue(h.drawUntil(() -> !p.getPopup().requireReload));
		h.frames(1);
		Object drawn = ((List<?>) MapHarness.field(h.map, "pinDict")).get(0);
		// textureName and popupTextureName are read from the pin's drawn entry in pinDict.
		float[] pinMatrix = GlRecorder.matrixOfTexture.get(MapHarness.field(drawn, "textureName"));
		// Both textures must have been bound under the same matrix, so the popup follows the
		// tilted pin.
		assertArrayEquals(pinMatrix, GlRecorder.matrixOfTexture.get(MapHarness.field(drawn, "popupTextureName")), 1e-4f);
	}

	@Test
	public void boundFitsEveryMarker() throws Exception {
		MapHarness h = new MapHarness();
		List<IMarker> markers = new ArrayList<IMarker>();
		markers.add(new Pin(new MapLocation(100.50, 13.70), ""));
		markers.add(new Pin(new MapLocation(100.56, 13.74), ""));
		// This call only computes: it returns the markers' midpoint, (100.53, 13.72), with zoom
		// 13, and the map stays at 15.
		MapLocation only = h.map.bound(markers, false, false, true, false);
		assertEquals(100.53, only.lon, 1e-9);
		assertEquals(13.72, only.lat, 1e-9);
		assertEquals(13, only.getZoom());
		assertEquals(15, h.map.getZoom());

		// The one-argument form moves the map, which reaches zoom 13 and the midpoint once the
		// looper has run.
		h.map.bound(markers);
		assertTrue(MapHarness.waitUntil(() -> h.map.getZoom() == 13));
		assertTrue(MapHarness.waitUntil(() -> Math.abs(h.map.getLocation().lon - 100.53) < 1e-5));

		// With fixCenter a point is mirrored through the centre, which stays.
		List<IMarker> one = new ArrayList<IMarker>();
		MapLocation centre = h.map.getLocation();
		one.add(new Pin(new MapLocation(centre.lon + 0.01, centre.lat + 0.01), ""));
		// The marker lies 0.01 degrees north and 0.01 degrees east of the centre.
		MapLocation fixed = h.map.bound(one, false, false, true, true);
		assertEquals(centre.lon, fixed.lon, 1e-9);
		assertEquals(centre.lat, fixed.lat, 1e-9);
		// The caller's list keeps its markers.
		assertEquals(1, one.size());
	}

	@Test
	public void overlaysLoadCamerasAndEventsThenUnload() throws Exception {
		MapHarness h = new MapHarness();
		Recorder r = new Recorder();
		// Camera overlays load with the zoom range 10 to 18 and with r as their listener.
		h.map.overLaysLoad(Map.OVERLAYS.CAMERA, r, 10, 18);
		// The stub data holds two cameras; each pin's tag is a JSON object with a type and a name.
		assertTrue(MapHarness.waitUntil(() -> h.map.getAllPin().length == 2));
		List<String> names = new ArrayList<String>();
		for (Pin p : h.map.getAllPin()) {
			JSONObject tag = new JSONObject(p.getTag());
			assertEquals("camera", tag.getString("type"));
			assertEquals(10, p.getMinZoom());
			assertTrue(p.hasListener());
			names.add(tag.getString("name"));
		}
		// The names are expected in the order the data gives them.
		assertEquals(Arrays.asList("Rama IV junction", "Silom road"), names);
		// Drawing makes the pins fetch both camera icons.
		assertTrue(h.drawUntil(() -> OnlineServices.requestsTo("camera-motion.png").size() > 0 && OnlineServices.requestsTo("camera-still.png").size() > 0));

		h.map.overLaysLoad(Map.OVERLAYS.EVENT, r, 1, 20);
		assertTrue(MapHarness.waitUntil(() -> h.map.getAllPin().length == 4));
		h.map.overLaysUnload(Map.OVERLAYS.CAMERA);
		// Unloading the cameras removes only their two pins and leaves the two event pins.
		assertEquals(2, h.map.getAllPin().length);
		assertTrue(h.drawUntil(() -> OnlineServices.requestsTo("/sites/default/files/icons_1x/accident.png").size() > 0));
		h.map.overLaysUnload(Map.OVERLAYS.EVENT);
		// Unloading the events empties the map.
		assertEquals(0, h.map.getAllPin().length);
	}
}
