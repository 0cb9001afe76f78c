package com.synera.api;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.synera.api.type.MapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scale bar and cross sign, fixed objects and models, background, messages
 * and the coordinate formulas.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {

	private static String label(MapHarness h) throws InterruptedException {
		h.frames(2);
		return (String) MapHarness.field(h.map, "currentScaleLabel");
	}

	@Test
	public void scaleBarFollowsZoomAndLatitude() throws Exception {
		MapHarness h = new MapHarness();
		h.map.setDrawCrossSign(true);
		h.map.setCrossSignColor(new float[] { 0, 1, 0, 1 });
		h.map.setDrawScaleBar(true, true, Map.SCALE_BAR_FADE_FAST);
		assertEquals("1 km", label(h));
		assertEquals(215, MapHarness.field(h.map, "currentScaleBarWidth"));
		h.map.setZoom(16);
		assertEquals("500 m", label(h));
		h.map.setZoom(12);
		assertEquals("5 km", label(h));
		h.map.setZoom(15);
		h.map.setLocation(new MapLocation(100.5, 60), true);
		assertTrue(MapHarness.waitUntil(() -> Math.abs(h.map.getLocation().lat - 60) < 1e-5));
		assertEquals("500 m", label(h));
		assertEquals(208, MapHarness.field(h.map, "currentScaleBarWidth"));
		// A plain move and a plain zoom redo the bar at once.
		h.map.setLocation(new MapLocation(100.5, 13.7));
		assertEquals("1 km", label(h));
		assertEquals(215, MapHarness.field(h.map, "currentScaleBarWidth"));
		assertTrue(h.map.zoomIn(false));
		assertEquals("500 m", label(h));

		h.map.setScaleBarColor(0xFF0000FF);
		assertArrayEquals(new float[] { 0, 0, 1, 1 }, h.map.getScaleBarColor(), 0);
		h.map.setDrawScaleBar(false, true, 0.5f);
		assertTrue(h.drawUntil(() -> !h.map.isDrawScaleBar()));
		// A fade-in to a see-through colour ends too.
		h.map.setScaleBarColor(0x800000FF);
		h.map.setDrawScaleBar(true, true, 0.1f);
		Object label = MapHarness.field(h.map, "scaleLabel");
		assertTrue(h.drawUntil(() -> !(Boolean) MapHarness.field(label, "isFade")));
	}

	@Test
	public void fixedObjectsAndModelsAreDrawn() throws Exception {
		MapHarness h = new MapHarness();
		h.map.addFixObject(new float[] { 0, 0, 0, 10, 0, 0, 0, 10, 0 }, new int[] { 3 }, Map.FIX_OBJECT_RENDER_MODE_TRI);
		Bitmap texture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		double cx = h.map.getCx(), cy = h.map.getCy();
		h.map.add3DModel(new float[] { 0, 0, 0, 10, 0, 0, 0, 10, 10 }, 3, new float[] { 0, 0, 1, 0, 0, 1 }, texture, new MapLocation(100.6, 13.8));
		// The model's place is its own; the map's centre stays.
		assertEquals(cx, h.map.getCx(), 0);
		assertEquals(cy, h.map.getCy(), 0);
		h.frames(2);
		// The model's texture is uploaded on the first frame at zoom 15 or more.
		assertTrue(texture.isRecycled());
	}

	@Test
	public void backgroundIsLoadedOnce() throws Exception {
		MapHarness h = new MapHarness();
		Bitmap background = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		h.map.setMapBackground(background);
		h.frames(1);
		assertTrue(background.isRecycled());
		assertNull(h.map.getMapBackground());
		assertTrue(((java.util.HashMap<?, ?>) ((java.util.HashMap<?, ?>) MapHarness.field(h.map, "backgroundDict")).get(15)).size() > 0);
	}

	@Test
	public void messagesReportDensityGridTilesAndPins() throws Exception {
		MapHarness h = new MapHarness();
		h.view.setListener(m -> {
		});
		h.map.pushPin(new Pin(h.map.getLocation(), "http://api.synera.com/map/images/icons_1x/m.png"));
		h.frames(1);
		h.map.clearMapCache(Map.CLEAR_TEXTURE_MODE_ALL);
		h.frames(1);
		String[] lines = h.messages.get(h.messages.size() - 1).split("\n");
		assertEquals("TILE_RESOLUTION = 1.0", lines[0]);
		assertEquals("3x5=15", lines[1]);
		assertEquals("Tile=15", lines[2]);
		assertEquals("Pin=1", lines[3]);
	}

	@Test
	public void coordinateFormulas() {
		assertEquals(0, Map.mercLat2Norm(0), 1e-12);
		assertEquals(85.0511287798, Map.mercNorm2Lat(180), 1e-9);
		assertEquals(0.5, Map.latToLocationY(0), 1e-12);
		assertEquals(13.7, Map.locationYToLat(Map.latToLocationY(13.7)), 1e-9);
		assertEquals(280.5 / 360, Map.lonToLocationX(100.5), 1e-12);
		assertEquals(100.5, Map.locationXToLon(Map.lonToLocationX(100.5)), 1e-12);
		assertEquals(111319.34, Map.longitudeLength(0), 1e-6);
		assertEquals(55799.92, Map.longitudeLength(60), 1e-6);
		assertEquals(6, Map.locationToTileNumber(0.6, 0.3, 2));
		assertEquals(Map.locationToTileNumber(Map.lonToLocationX(100.5), Map.latToLocationY(13.7), 15),
				Map.locationToTileNumber(new MapLocation(100.5, 13.7), 15));
		assertEquals("0.1.8", Map.getVersion());

		MapLocation l = new MapLocation(100.5, 13.7);
		assertFalse(l.setLocation(100.5, 90));
		assertEquals(90, l.lat, 0);
		assertEquals(13.7, l.getLat(), 0);
		assertNotEquals(l, new MapLocation(100.5, 13.7));
	}

	@Test
	public void mapLocationToTranslateMatchesThePan() throws Exception {
		MapHarness h = new MapHarness();
		MapLocation at = new MapLocation(100.6, 13.9);
		h.map.setLocation(at);
		assertEquals(h.map.getPanX(), Map.mapLocationToTranslate(at).x, 1);
		assertEquals(h.map.getPanY(), Map.mapLocationToTranslate(at).y, 1);
	}
}
