/*
 * Drives a map built by MapHarness through its line calls: lines are built from lon/lat pairs by
 * the line helper, then added, looked up by a tag pattern, turned into JSON, appended from
 * GeoJSON, removed, cleared and touched on screen. Each test makes its own harness, so no line
 * state carries from one test to the next. Frames are drawn only where the map must render the
 * lines before the next step.
 */
package com.synera.api;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: lines kept, found by tag, read from GeoJSON, and touched.
 */
@RunWith(RobolectricTestRunner.class)
public class LineTest {

	/**
	 * Reads lonLat as lon, lat pairs; integer division drops a trailing odd value, so six numbers
	 * give three points. The tag is passed to the constructor and is also set through setTag.
	 */
	private static Line line(String tag, double... lonLat) {
		MapLocation[] points = new MapLocation[lonLat.length / 2];
		for (int i = 0; i < points.length; i++)
			points[i] = new MapLocation(lonLat[2 * i], lonLat[2 * i + 1]);
		Line l = new Line(tag, points);
		l.setTag(tag);
		return l;
	}

	@Test
	public void linesAreKeptFoundByTagAndReadFromGeoJson() throws Exception {
		MapHarness h = new MapHarness();
		Line road = line("road-1", 100.52, 13.72, 100.53, 13.73, 100.54, 13.72);
		Line river = line("river", 100.50, 13.70, 100.51, 13.71);
		road.setWidth(4);
		road.setWeight(3);
		h.map.addLine(road);
		h.map.addLine(river);
		// The argument is used as a pattern: "road-.*" matches road-1 but not river.
		assertEquals(Arrays.asList(road), Arrays.asList(h.map.getLinesByTag("road-.*")));
		for (MapLocation corner : road.getBound())
			assertNotNull(corner);
		h.frames(2);

		JSONObject json = road.toJSONObject();
		assertEquals(3, json.getJSONArray("locations").length());
		assertEquals(100.53, json.getJSONArray("locations").getJSONObject(1).getDouble("lon"), 0);
		assertEquals(4, json.getInt("width"));
		assertEquals(3, json.getInt("weight"));
		assertEquals("road-1", json.getString("tag"));
		assertEquals(json.toString(), road.toString());

		// The MultiLineString has two parts, so two lines are appended after road and river,
		// making four; the second part, with three points, ends up last.
		h.map.readGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[[100.5,13.7],[100.6,13.8]],[[100.4,13.6],[100.45,13.65],[100.5,13.6]]]}}");
		Line[] all = h.map.getAllLines();
		assertEquals(4, all.length);
		assertEquals(3, all[3].getLocations().length);
		assertEquals(13.65, all[3].getLocations()[1].lat, 0);

		assertTrue(h.map.removeLine(river));
		assertFalse(h.map.removeLine(river));
		h.map.setLineVisibility(false);
		assertFalse(h.map.getLineVisibility());
		h.frames(1);
		h.map.clearLine();
		assertEquals(0, h.map.getAllLines().length);
	}

	@Test
	public void readGeoJsonRejectsOtherShapes() throws Exception {
		MapHarness h = new MapHarness();
		String[] wrong = { "{\"type\":\"FeatureCollection\"}", "{\"type\":\"Feature\"}",
				"{\"type\":\"Feature\",\"geometry\":{\"coordinates\":[[100.5,13.7],[100.6,13.8]]}}" };
		// Each message must contain the matching entry; the third entry is empty, so that case
		// only requires that a JSONException is thrown.
		String[] said = { "require type=Feature", "require geometry", "" };
		for (int i = 0; i < wrong.length; i++) {
			try {
				h.map.readGeoJson(wrong[i]);
				fail(wrong[i]);
			} catch (JSONException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(said[i]));
			}
		}
		// None of the failed reads left a line behind.
		assertEquals(0, h.map.getAllLines().length);
	}

	@Test
	public void touchesReachTheLightestLineAtAVertex() throws Exception {
		MapHarness h = new MapHarness();
		final List<String> events = new ArrayList<String>();
		ILineListener listener = new ILineListener() {
			public boolean onLineClick(Line l, Line[] others) {
				return events.add("click:" + l.getTag() + ":" + others.length);
			}

			public boolean onLineLongClick(Line l, Line[] others) {
				return events.add("long:" + l.getTag());
			}

			public boolean onLineDoubleClick(Line l, Line[] others) {
				return events.add("double:" + l.getTag());
			}
		};
		MapLocation c = h.map.getLocation();
		Line heavy = line("heavy", c.lon, c.lat, c.lon + 0.01, c.lat);
		Line light = line("light", c.lon, c.lat, c.lon, c.lat + 0.01);
		Line deaf = line("deaf", c.lon, c.lat, c.lon - 0.01, c.lat);
		heavy.setWeight(5);
		heavy.setListener(listener);
		light.setListener(listener);
		h.map.addLine(heavy);
		h.map.addLine(light);
		h.map.addLine(deaf);
		// A vertex's box is 100 px, centred on the vertex, for taps and long presses.
		h.tap(240 - 20, 400 - 20);
		// The tap lands 20 px off the shared vertex, inside its box; light wins over heavy (weight
		// 5), and others holds one line.
		assertEquals("click:light:1", events.get(0));
		h.tap(240 + 20, 400 + 20);
		assertEquals("click:light:1", events.get(1));
		// The press is held for 800 ms of looper time before lifting, longer than the platform's
		// long-press timeout, so it is reported as a long click.
		h.touch(MotionEvent.ACTION_DOWN, 240 + 20, 400 + 20);
		MapHarness.idleFor(800);
		h.touch(MotionEvent.ACTION_UP, 240 + 20, 400 + 20);
		assertEquals("long:light", events.get(2));
		// 60 px to the right is outside the 50 px half-box, so no event is added.
		h.tap(240 + 60, 400);
		assertEquals(3, events.size());
		h.map.setLineVisibility(false);
		// With lines hidden, the tap that hit before reaches no listener.
		h.tap(240 - 20, 400 - 20);
		assertEquals(3, events.size());
	}
}
