/*
 * Robolectric tests of tile layers on MapHarness, with OnlineServices answering and recording
 * requests: the key check that stops refused layers, the URL each layer type builds, the header
 * rules deciding whether a tile is stored on disk and read back, background updates of tiles shown
 * from cache, clearing and sizing the cache, and loading after network permits free up. The tile
 * helper calls Layer.getTileAt directly, and meta reads the metadata file written beside each
 * cached tile.
 */
package com.synera.api;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.OnlineServices;

/**
 * The base layer's key check, custom tile layers and the tile disk cache.
 */
@RunWith(RobolectricTestRunner.class)
public class TileLayerTest {
	/**
	 * Set at the start of each test; tms and tile read it, so they must not run before.
	 */
	private MapHarness h;

	@Before
	public void resetServices() {
		// These headers are static and shared by all tests, so each starts from max-age=600 and no
		// Expires.
		OnlineServices.tileCacheControl = "max-age=600";
		OnlineServices.tileExpires = null;
	}

	private Layer tms(String name) {
		return new Layer(h.activity, name, Layer.LAYER_TYPE_TMS, 1, "http://tiles.test/" + name + "/", 1, 20);
	}

	@Test
	public void baseKeyIsRefusedOncePerLayerAndOtherLayersDraw() throws Exception {
		MapHarness.setApiKey("job2-key");
		h = new MapHarness();
		h.map.setalwaysRenderLayerBeforeBase(true);
		h.map.addLayer(new SyneraLayer(h.activity, "gray", 1, 1, 20));
		h.map.addLayer(tms("keyroads"));
		assertTrue(h.drawUntil(() -> h.drawnTiles("keyroads") > 0));
		// Ten more frames show the key check is not repeated as drawing goes on.
		h.frames(10);
		List<String> checks = OnlineServices.requestsTo("checkkey?key=job2-key");
		// Two checks in all, both to the checker URL.
		assertEquals(2, checks.size());
		assertTrue(checks.get(0).startsWith(Map.DEFAULT_API_KEY_CHECKER_URL));
		assertEquals("API key is invalid", ShadowToast.getTextOfLatestToast());
		// No tile request carries the refused key.
		assertTrue(OnlineServices.requestsTo("key=job2-key").stream().allMatch(r -> r.contains("checkkey")));
		// The layers named icons and gray draw no tile, while keyroads does.
		assertEquals(0, h.drawnTiles("icons") + h.drawnTiles("gray"));
		// The refusal also clears the flag set above.
		assertFalse(h.map.isalwaysRenderLayerBeforeBase());
	}

	@Test
	public void customLayersFetchTheVisibleTilesAtTheirUrls() throws Exception {
		h = new MapHarness();
		Layer roads = tms("customroads");
		Layer wms = new Layer(h.activity, "customwms", Layer.LAYER_TYPE_WMS, 2, "http://wms.test/wms", 1, 20);
		Hashtable<String, String> options = new Hashtable<String, String>();
		options.put("srs", "EPSG:3857");
		wms.setOptions(options);
		h.map.addLayer(roads);
		h.map.addLayer(wms);
		// A second layer with the same name is still added, giving three.
		h.map.addLayer(tms("customroads"));
		assertEquals(3, h.map.getAllLayer().length);
		assertTrue(h.drawUntil(() -> h.drawnTiles("customroads") == 15 && h.drawnTiles("customwms") == 15));
		@SuppressWarnings("unchecked")
		HashMap<Integer, HashMap<Long, Map.Tile>> dict = (HashMap<Integer, HashMap<Long, Map.Tile>>) MapHarness.field(h.map, "tileDict");
		Set<String> expected = new HashSet<String>();
		// A tile number is y * 2^15 + x, so n % 32768 gives x and n / 32768 gives y; the duplicate
		// layer builds the same URLs as roads and adds nothing to the set.
		for (long n : dict.get(15).keySet())
			for (Layer l : new Layer[] { roads, wms })
				expected.add(l.url(l.layerURL, n % (1 << 15), n / (1 << 15), 15, l.getGETExtraParams(), null));
		// Equality shows no tile outside the visible ones was asked.
		Set<String> fetched = new HashSet<String>(OnlineServices.requestsTo("custom"));
		assertEquals(expected, fetched);

		assertTrue(h.map.removeLayer("customwms"));
		assertFalse(h.map.removeLayer("customwms"));
		Layer base = tms("custombase");
		h.map.setBase(base);
		assertEquals(base, h.map.getBase());
		// The base is not counted, leaving the two customroads layers.
		assertEquals(2, h.map.getAllLayer().length);
		assertTrue(h.map.removeLayer("*"));
		assertEquals(0, h.map.getAllLayer().length);
	}

	@Test
	public void layerUrlPerType() throws Exception {
		h = new MapHarness();
		Hashtable<String, String> options = new Hashtable<String, String>();
		options.put("zoom-offset", "-1");
		Layer t = new Layer(h.activity, "t", Layer.LAYER_TYPE_TMS, 0, "http://t.test/EPSG3857/", 1, 20);
		t.setOptions(options);
		// Zoom-offset -1 writes zoom 2 as 1, while the row is still flipped at zoom 2: 2^2 - 1 - 0
		// = 3, giving zoom/x/y 1/1/3.
		assertEquals("http://t.test/EPSG3857/1/1/3.png", t.url(null, 1, 0, 2, new Hashtable<String, String>(), "k"));
		Layer t2 = new Layer(h.activity, "t", Layer.LAYER_TYPE_TMS, 0, "http://t.test/tms", 1, 20);
		// A slash is added after a URL lacking one; row 3 at zoom 2 flips to 0.
		assertEquals("http://t.test/tms/2/1/0.png", t2.url(null, 1, 3, 2, new Hashtable<String, String>(), "k"));
		// A zoom-offset that is no number gives no tile, and each try gives its network permit back.
		options.put("zoom-offset", "x");
		for (int i = 0; i < 3; i++)
			assertNull(t.getTileAt(h.map, 1, 0, 2, null, false, null, "ref", "", null, false));
		// A fresh layer still gets its tile after the three failed tries.
		assertNotNull(tile(tms("permits"), 1, null, false, null, false));

		options = new Hashtable<String, String>();
		options.put("srs", "EPSG:3857");
		// GET parameters are written once, after the type's own query.
		Hashtable<String, String> token = new Hashtable<String, String>();
		token.put("token", "t0k");
		Layer wmts = new Layer(h.activity, "w", Layer.LAYER_TYPE_WMTS, 0, "http://w.test/wmts", 1, 20);
		wmts.setOptions(options);
		// WMTS takes zoom, row and column as given, unflipped, with extra parameters after FORMAT.
		assertEquals("http://w.test/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&WIDTH=256&HEIGHT=256&LAYER=w&TILEMATRIXSET=EPSG:3857&STYLE=default&TILEMATRIX=2&TILEROW=3&TILECOL=1&FORMAT=image/png&token=t0k",
				wmts.url(null, 1, 3, 2, token, "k"));
		Layer rest = new Layer(h.activity, "r", Layer.LAYER_TYPE_WMTS_REST, 0, "http://r.test/rest", 1, 20);
		rest.setOptions(options);
		// The REST form is layer/srs/zoom/x/y with y unflipped.
		assertEquals("http://r.test/rest/r/EPSG:3857/2/1/3.png?token=t0k", rest.url(null, 1, 3, 2, token, "k"));

		Layer wms = new Layer(h.activity, "m", Layer.LAYER_TYPE_WMS, 0, "http://m.test/wms", 1, 20);
		wms.setOptions(options);
		String wmsUrl = wms.url(null, 1, 0, 1, token, "k");
		// At zoom 1 each EPSG:3857 tile is 2.0037508342789244E7 wide, so x 1 and y 0 each run from
		// 0 to that value.
		assertTrue(wmsUrl.contains("&BBOX=0.0,0.0,2.0037508342789244E7,2.0037508342789244E7&"));
		assertTrue(wmsUrl.endsWith("&EXCEPTIONS=INIMAGE&token=t0k"));
		Hashtable<String, String> geographic = new Hashtable<String, String>();
		geographic.put("srs", "EPSG:4326");
		wms.setOptions(geographic);
		// In EPSG:4326 a zoom-1 tile spans 180 degrees on both axes: x 0 and y 1 both give -180 to
		// 0.
		assertTrue(wms.url(null, 0, 1, 1, new Hashtable<String, String>(), "k").contains("&BBOX=-180.0,-180.0,0.0,0.0&"));

		Layer base = new Layer(h.activity, "b", Layer.LAYER_TYPE_SYNERA, 0, "http://b.test/img.php", 1, 20);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("HD", "1");
		base.setGETExtraParams(params);
		assertTrue(base.isHD());
		// The key comes before the extra parameters; setHD(false) then rewrites HD to 0 in that
		// same table.
		assertEquals("http://b.test/img.php?res=4&imgid=12004938257&key=k&HD=1", base.url(null, 1, 3, 2, base.getGETExtraParams(), "k"));
		base.setHD(false);
		assertEquals("http://b.test/img.php?res=4&imgid=12004938257&key=k&HD=0", base.url(null, 1, 3, 2, base.getGETExtraParams(), "k"));
		Layer custom = new Layer(h.activity, "c", Layer.LAYER_TYPE_CUSTOM, 0, "http://c.test/tile", 1, 20);
		params = new Hashtable<String, String>();
		params.put("style", "night");
		// The custom type appends only the given parameters, not the key.
		assertEquals("http://c.test/tile?style=night", custom.url(null, 1, 3, 2, params, "k"));
	}

	/** Asks the layer for tile (x, y, 15), waiting while the network permits are taken. */
	private Object[] tile(Layer layer, long x, File cacheDir, boolean forceUseCache, Map.Tile.EachLayerOfTile e, boolean preShow) throws InterruptedException {
		// Up to 50 tries 20 ms apart, since getTileAt gives null while no network permit is free;
		// row 9000 and zoom 15 are fixed.
		for (int i = 0; i < 50; i++) {
			Object[] got = layer.getTileAt(h.map, x, 9000, 15, cacheDir, forceUseCache, null, "ref", "", e, preShow);
			if (got != null)
				return got;
			Thread.sleep(20);
		}
		return null;
	}

	private static String meta(File cacheDir, String layer, long x) throws Exception {
		// For x 1 this is 9000 * 32768 + 1 = 294912001.
		long n = 9000L * (1 << 15) + x;
		String path = String.format("%015d", n);
		// Padded to 15 digits and cut into five 3-digit parts: 000000294912001 becomes
		// 000/000/294/912/001.png.txt under zoom and layer.
		File f = new File(cacheDir, "15/" + layer + "/" + path.substring(0, 3) + "/" + path.substring(3, 6) + "/" + path.substring(6, 9) + "/" + path.substring(9, 12) + "/" + path.substring(12) + ".png.txt");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	private static long expires(String meta) {
		// The second line holds the expiry in epoch milliseconds after its last colon.
		return Long.parseLong(meta.split("\n")[1].replaceFirst(".*:", ""));
	}

	@Test
	public void cacheRulesDecideStoreAndReuse() throws Exception {
		h = new MapHarness();
		File dir = Files.createTempDirectory("tiles").toFile();
		Layer l = tms("rules");
		int before = OnlineServices.requestsTo("/rules/").size();

		// max-age: stored with its expiry, then read from disk; url() still works after that.
		assertEquals(Layer.CACHE_READ_FROM_SERVER, tile(l, 1, dir, false, null, false)[0]);
		// Metadata is Last-Modified, then an expiry of now plus max-age 600 s, then Age.
		String m = meta(dir, "rules", 1);
		assertTrue(m.startsWith("Last-Modified:" + OnlineServices.tileLastModified.toInstant().toEpochMilli()));
		assertEquals(System.currentTimeMillis() + 600000, expires(m), 5000);
		assertTrue(m.contains("Age:600"));
		Object[] cached = tile(l, 1, dir, false, null, false);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, cached[0]);
		assertNotNull(cached[1]);
		assertEquals(before + 1, OnlineServices.requestsTo("/rules/").size());
		// Row 9000 is flipped at zoom 15: 32767 - 9000 = 23767.
		assertTrue(l.url(l.layerURL, 1, 9000, 15, l.getGETExtraParams(), "").endsWith("/rules/15/1/23767.png"));

		// no-cache: nothing stored, so the tile is fetched again.
		OnlineServices.tileCacheControl = "no-cache";
		tile(l, 2, dir, false, null, false);
		assertNull(meta(dir, "rules", 2));

		// Expires alone gives the expiry.
		OnlineServices.tileCacheControl = null;
		OnlineServices.tileExpires = "Thu, 01 Dec 2039 16:00:00 GMT";
		tile(l, 3, dir, false, null, false);
		assertEquals(2206368000000L, expires(meta(dir, "rules", 3)));

		// forceMaxAge wins over no-cache.
		OnlineServices.tileCacheControl = "no-cache";
		Layer forced = tms("forced");
		// Sixty seconds, stored as now plus 60000 ms despite no-cache.
		forced.setForceMaxAge(60);
		tile(forced, 1, dir, false, null, false);
		assertEquals(System.currentTimeMillis() + 60000, expires(meta(dir, "forced", 1)), 5000);

		// must-revalidate: stored already expired, then revalidated with a 304.
		OnlineServices.tileCacheControl = "must-revalidate";
		Layer fresh = tms("revalidated");
		tile(fresh, 1, dir, false, null, false);
		assertTrue(meta(dir, "revalidated", 1).contains("Must-Revalidate:true"));
		// Lets the clock pass the stored expiry.
		Thread.sleep(5);
		Object[] revalidated = tile(fresh, 1, dir, false, null, false);
		// Revalidation counts as a server read but still returns the image.
		assertEquals(Layer.CACHE_READ_FROM_SERVER, revalidated[0]);
		assertNotNull(revalidated[1]);
		assertEquals(2, OnlineServices.requestsTo("/revalidated/").size());
		assertEquals(System.currentTimeMillis(), expires(meta(dir, "revalidated", 1)), 5000);
		// Answered 304, after earlier dates were read: the metadata is rewritten without the flag.
		assertFalse(meta(dir, "revalidated", 1).contains("Must-Revalidate"));

		// forceUseCache reads the expired tile without asking the server.
		assertEquals(Layer.CACHE_READ_FROM_CACHE, tile(fresh, 1, dir, true, null, false)[0]);
		assertEquals(2, OnlineServices.requestsTo("/revalidated/").size());
	}

	@Test
	public void preDrawnTileIsUpdatedUnlessCancelled() throws Exception {
		h = new MapHarness();
		File dir = Files.createTempDirectory("tiles").toFile();
		// must-revalidate leaves both stored tiles already expired when read back below.
		OnlineServices.tileCacheControl = "must-revalidate";
		Layer l = tms("predraw");
		tile(l, 1, dir, false, null, false);
		tile(l, 2, dir, false, null, false);

		Map.Tile t = h.map.new Tile(15, 9000L * (1 << 15) + 1);
		Map.Tile.EachLayerOfTile updated = t.new EachLayerOfTile(l, 0);
		// With preShow the cached tile returns at once, and the entry's sourceType later changes
		// to 2.
		assertEquals(Layer.CACHE_READ_FROM_CACHE, tile(l, 1, dir, false, updated, true)[0]);
		assertTrue(MapHarness.waitUntil(() -> updated.sourceType == 2));

		Map.Tile.EachLayerOfTile cancelled = t.new EachLayerOfTile(l, 0);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, tile(l, 2, dir, false, cancelled, true)[0]);
		// Cancelling at once leaves sourceType at 0 after half a second.
		l.cancelLoadUpdatedTile();
		Thread.sleep(500);
		assertEquals(0, cancelled.sourceType);
	}

	@Test
	public void mapCachesTilesOnDiskThenClearsAndSizesIt() throws Exception {
		h = new MapHarness();
		// -1 marks a callback not yet called.
		final AtomicLong size = new AtomicLong(-1), cleared = new AtomicLong(-1);
		h.map.setCacheListener(new ICacheListener() {
			public void onFinishCheckCacheSize(long s) {
				size.set(s);
			}

			public void onFinishClearCache(long s) {
				cleared.set(s);
			}
		});
		h.map.addLayer(tms("diska"));
		h.map.addLayer(tms("diskb"));
		assertTrue(h.drawUntil(() -> h.drawnTiles("diska") == 15 && h.drawnTiles("diskb") == 15));
		File cacheDir = (File) MapHarness.field(h.map, "cacheDir");
		File layerDir = new File(cacheDir, "15/diska");
		assertTrue(layerDir.isDirectory());
		h.map.getCacheSize();
		assertTrue(MapHarness.waitUntil(() -> size.get() > 0));

		// Clearing one layer removes only its folder.
		h.map.clearCache(false, "diska");
		assertFalse(layerDir.exists());
		assertTrue(new File(cacheDir, "15/diskb").isDirectory());
		assertTrue(cleared.get() >= 0);
		// Clearing all removes the zoom folders but keeps cacheDir.
		h.map.clearCache(false);
		assertFalse(new File(cacheDir, "15").exists());
		assertTrue(cacheDir.isDirectory());
	}

	@Test
	public void clearMapCacheReloadsTheTargetedLayers() throws Exception {
		h = new MapHarness();
		// no-cache keeps tiles off disk, so each reload goes to the server and is counted.
		OnlineServices.tileCacheControl = "no-cache";
		h.map.addLayer(tms("modea"));
		Layer b = tms("modeb");
		h.map.addLayer(b);
		assertTrue(h.drawUntil(() -> h.drawnTiles("modea") == 15 && h.drawnTiles("modeb") == 15));
		int a0 = OnlineServices.requestsTo("/modea/").size(), b0 = OnlineServices.requestsTo("/modeb/").size();

		// Only modea reloads; modeb gets no new requests over five more frames.
		h.map.clearMapCache(Map.CLEAR_TEXTURE_MODE_ONLY_TARGET, "modea");
		assertTrue(h.drawUntil(() -> OnlineServices.requestsTo("/modea/").size() >= a0 + 15));
		assertTrue(h.messages.get(h.messages.size() - 1).contains("Tile="));
		h.frames(5);
		assertEquals(b0, OnlineServices.requestsTo("/modeb/").size());

		h.map.clearMapCache(Map.CLEAR_TILE_MODE_ALL);
		assertTrue(h.drawUntil(() -> OnlineServices.requestsTo("/modeb/").size() >= b0 + 15));

		// A refresh interval reloads the layer every time it comes round.
		int b1 = OnlineServices.requestsTo("/modeb/").size();
		// A one-second interval refetches all 15 modeb tiles again.
		b.setRefreshIntervalSec(1);
		assertTrue(h.drawUntil(() -> OnlineServices.requestsTo("/modeb/").size() >= b1 + 15));
	}

	@Test
	public void storageThatCannotBeWrittenStillGivesACacheDir() throws Exception {
		h = new MapHarness(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertNotNull(MapHarness.field(h.map, "cacheDir"));
		// With no external storage the cache goes to internal storage.
		h = new MapHarness(Environment.MEDIA_REMOVED);
		File dir = (File) MapHarness.field(h.map, "cacheDir");
		assertTrue(dir.isDirectory());
		assertTrue(dir.getPath().startsWith(h.activity.getFilesDir().getPath()));
	}

	@Test
	public void tilesAskedWhileTheNetworkIsBusyLoadOnceItIsFree() throws Exception {
		h = new MapHarness();
		String[] names = { "busya", "busyb", "busyc" };
		for (String name : names)
			h.map.addLayer(tms(name));
		// semaphoreForNetwork is static and shared by every map, so the permits go back in finally
		// even if drawing throws.
		Map.semaphoreForNetwork.acquire(3);
		try {
			h.frames(20);
		} finally {
			Map.semaphoreForNetwork.release(3);
		}
		// Once freed, every layer reaches 15 tiles and the view returns to rendering only on
		// request.
		assertTrue(h.drawUntil(() -> Arrays.stream(names).allMatch(n -> h.drawnTiles(n) == 15)
				&& h.view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY));
	}
}
