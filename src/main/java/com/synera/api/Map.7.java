package com.synera.api;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map state and overlays: tiles, layers, pins, lines, tags, fixed objects and 3D pins. It also
 * listens to sensors so the compass can rotate the map. A renderModeListener must be set before
 * any method that requests a render or moves the map, because it is dereferenced without a null
 * check.
 */
public class Map implements IRequestRender, SensorEventListener {
	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X;

	private static long MAP_OFFSET_Y;

	SensorManager compassSensor;

	protected int zoomLevel;
	protected float xTranslate;
	protected float yTranslate;
	private float mapMinX;
	private float mapMinY;
	protected float scale;
	private double cx;
	private double cy;

	/**
	 * The current rotation angle value in degree.
	 */
	protected float rotate;

	/**
	 * The visibility of overlays object.
	 * Used for select what will be showing on the map by using bitwise.
	 * pin => 0001
	 * line => 0010
	 */
	private short overlaysVisibility = (short) 0b11111111;

	/**
	 * Whether the map may be rotated by the compass. Set to true when the
	 * compass is enabled.
	 */
	protected boolean canRotate;

	private boolean alwaysRenderLayerBeforeBase;
	/**
	 * These flags are static, so a change on any Map instance invalidates the sort order for every
	 * instance.
	 */
	protected static boolean VALID_PIN_WEIGHT_ORDER; // while valid, pins are
														// not re-sorted on
															// every map
															// request render.
	protected static boolean VALID_LINE_WEIGHT_ORDER;

	/**
	 * The ranges start inverted (min 20, max 1) so the first pin sets both bounds. They are only
	 * ever widened, never narrowed when a pin is removed.
	 */
	private int minPinZoom = 20, maxPinZoom = 1;
	private int minTagZoom = 20, maxTagZoom = 1;


	/**
	 * content variable
	 */
	@SuppressWarnings("unused")
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	private List<Layer> layerDict;
	private List<MapPin> pinDict;
	@SuppressWarnings("unused")
	private List<Line> lineDict;
	private List<String> tags;
	private List<FixObject> fixObjectList;
	private List<Pin3D> pin3DList;
	private Hashtable<String, Integer[]> tagVisibleRange;
	@SuppressWarnings("unused")
	private ISetRenderMode renderModeListener;
	@SuppressWarnings("unused")
	private IMapListener listener;
	private IClickListener clickListener;
	@SuppressWarnings("unused")
	private ILocationListener locationListener;
	@SuppressWarnings("unused")
	private IStatusListener statusListener;
	private Context context;

	/**
	 * Count the active animation. This count will be increasing when there are
	 * new animation and reduce when some animation stop. If the count return
	 * to zero that mean map are reach at stable point.
	 */
	private int animationCount = 1;

	/**
	 * Current fling animation.
	 */
	private FlingLocation animation;
	private long maxTileResolution;

	/**
	 * Set location of map.
	 * @param location location point
	 * @param doAnimate animate moving to new position
	 * @param isUserAction identify that action is performed by user
	 * @return animation duration, return 0 when doAnimate is false
	 */
	public long setLocation(MapLocation location, boolean doAnimate,
			boolean isUserAction) {
		renderModeListener.cancelUserFling();

		double lon = location.lon;
		double lat = location.lat;

		this.cx = lonToLocationX(lon);
		this.cy = latToLocationY(lat);

		// x is negated and y is not. For example, with maxTileResolution 4, cx 0.5 and
		// TILE_RESOLUTION 256 the product is 512, so tmpCx = MAP_OFFSET_X - 512 and tmpCy = 512 -
		// MAP_OFFSET_Y (with cy 0.5).
		double tmpCx = -((maxTileResolution * cx * TILE_RESOLUTION) - MAP_OFFSET_X);
		double tmpCy = (maxTileResolution * cy * TILE_RESOLUTION) - MAP_OFFSET_Y;

		FlingLocation task = null;
		if (!doAnimate) {
			this.xTranslate = (float) tmpCx;
			this.yTranslate = (float) tmpCy;
			requestContinuously(false);
		} else { // do animate.
			// Only one fling may drive the translate at a time, so a running one is interrupted
			// before the new one starts.
			if (animation != null) {
				animation.interrupt();
			}
			animation = task = new FlingLocation((float) tmpCx, (float) tmpCy);
			animation.start();
		}
		if (statusListener != null) {
			statusListener.onMapStatusUpdated(location, zoomLevel, scale,
					"change location", isUserAction);
		}
		// task is set only in the animated branch, so a non-animated move always returns 0.
		return task!=null?task.getAnimationDuration():0;
	}

	/**
	 * setLocation without animation
	 *
	 * @param location
	 */
	public void setLocation(MapLocation location) {
		setLocation(location, false);
	}

	/****************************************************************************************
	 * line
	 ****************************************************************************************/

	/**
	 * get all line that match regex.
	 *
	 * @param regex
	 * @return
	 */
	public Line[] getLinesByTag(String regex) {
		List<Line> ret = new ArrayList<Line>();
		for (Line line : lineDict) {
			// Lines with a null tag are skipped before the regex is applied.
			if (line.getTag() != null && line.toString().matches(regex)) {
				ret.add(line);
			}
		}
		return ret.toArray(new Line[ret.size()]);
	}

	/**
	 * get all line
	 *
	 * @return
	 */
	public Line[] getAllLines() {
		return lineDict.toArray(new Line[lineDict.size()]);
	}

	/**
	 * add line to dict
	 *
	 * @param line
	 */
	public void addLine(Line line) {
		line.setRequestRender(this);
		lineDict.add(line);
		// Cleared so the lines are re-sorted by weight on a later render.
		VALID_LINE_WEIGHT_ORDER = false;
		requestContinuously(false);
	}

	/**
	 * remove line
	 *
	 * @param line
	 * @return
	 */
	public boolean removeLine(Line line) {
		boolean tmp = lineDict.remove(line);
		VALID_LINE_WEIGHT_ORDER = false;
		requestRender("map remove line");
		return tmp;
	}

	/**
	 * clear all line in lineDict
	 */
	public void clearLine() {
		lineDict.clear();
		requestContinuously(false);
	}

	/**
	 * set visibility of all line.
	 *
	 * @param show
	 */
	public void setLineVisibility(boolean show) {
		if (show) {
			// Bit 2 is lines and bit 1 is pins. The field starts with all bits set, so both are
			// visible by default.
			this.overlaysVisibility |= 2;
		} else {
			this.overlaysVisibility &= ~2;
		}
	}

	/**
	 * get line visibility
	 *
	 * @return visibility
	 */
	public boolean getLineVisibility() {
		return (this.overlaysVisibility & 2) != 0;
	}

	/**
	 * line weight comparator class
	 *
	 *
	 */
	private class LineWeightSort implements Comparator<Line> {

		@Override
		public int compare(Line l1, Line l2) {
			// Descending order: heavier lines sort first.
			return l2.weight - l1.weight;
		}

	}

	/**
	 * Add a pin to map.
	 *
	 * @param pin
	 */
	public void pushPin(Pin pin) {
		VALID_PIN_WEIGHT_ORDER = false; // Invalid.
		pin.setRequestRenderCallback(this);
		pin.map = this;

		// check max/min pin zoom
		if (pin.minZoom < minPinZoom) {
			minPinZoom = pin.minZoom;
		}
		if (pin.maxZoom > maxPinZoom) {
			maxPinZoom = pin.maxZoom;
		}

		// While frozen, new pins go only to the staging list and are not shown until unFreezePin
		// swaps them in.
		if (isFreezePin) {
			synchronized (tmpPinDict) {
				tmpPinDict.add(new MapPin(pin));
			}
		} else {
			synchronized (pinDict) {
				pinDict.add(new MapPin(pin));
			}
		}

		requestContinuously(false);
	}

	private List<MapPin> tmpPinDict = new ArrayList<MapPin>();
	private boolean isFreezePin = false;

	/**
	 * Freeze map pins
	 *
	 * @return
	 */
	public boolean freezePin() {
		// A second freeze returns false and keeps what is already staged. A first freeze discards
		// any earlier staged pins.
		if (isFreezePin) {
			return false;
		}
		isFreezePin = true;
		tmpPinDict.clear();

		return true;
	}

	/**
	 * Unfreeze map pins
	 */
	public void unFreezePin() {
		List<MapPin> newLayers = new ArrayList<MapPin>();
		// Matching runs on a copy, so pinDict is not locked during the nested search.
		List<MapPin> copyOfPinDict = new ArrayList<MapPin>(pinDict);

		synchronized (tmpPinDict) {
			for (MapPin tmpMp : tmpPinDict) {
				boolean found = false;
				MapPin moveToNewList = null;
				MapLocation lTmpMp = tmpMp.pin.getLocation();
				for (MapPin mp : copyOfPinDict) {
					// Only existing pins whose tx/ty fall inside a window around the current
					// translate can be reused. The window is widened by twice the pin's half size
					// and divided by scale.
					if (xTranslate - (mapMinX - mp.halfWidth * 2) / scale > mp.tx
							&& xTranslate + (mapMinX - mp.halfWidth * 2) / scale < mp.tx
							&& yTranslate - (mapMinY + mp.halfHeight * 2)
							/ scale < mp.ty
							&& yTranslate + (mapMinY + mp.halfHeight * 2)
							/ scale > mp.ty) {
						MapLocation lMp = mp.pin.getLocation();
						// A staged pin is replaced by an existing one at the same lat/lon with an
						// equal tag, so the existing MapPin and its state are kept. getTag() of
						// the existing pin must not be null here.
						if (lMp.lat == lTmpMp.lat && lMp.lon == lTmpMp.lon
								&& mp.pin.getTag().equals(tmpMp.pin.getTag())) {
							found = true;
							moveToNewList = mp;
							break;
						}
					}
				}
				if (found) {
					newLayers.add(moveToNewList);
				} else {
					newLayers.add(tmpMp);
				}
			}
			// Reused pins are taken out of the old copy so clearPin below does not clear them.
			for (MapPin moved : newLayers) {
				if (copyOfPinDict.contains(moved)) {
					copyOfPinDict.remove(moved);
				}
			}

			// unload useless layer to support GC
			clearPin(copyOfPinDict);

			// The new list becomes pinDict under the old list's lock. After the swap,
			// copyOfPinDict refers to the old list, which is then emptied.
			synchronized (pinDict) {
				// swap pindict and newLayer
				copyOfPinDict = pinDict;
				pinDict = newLayers;
			}
			copyOfPinDict.clear();
			copyOfPinDict = null;

			// If unFreezePin is called without a prior freeze, the staging list is empty, so every
			// current pin is cleared.
			tmpPinDict.clear();
			isFreezePin = false;
		}
	}

	/**
	 * Clear all pins in map.
	 */
	public void clearPin() {
		synchronized (pinDict) {
			clearPin(pinDict);
		}
	}

	/**
	 * Clear all pin in pin list.
	 *
	 * @param toBeClear
	 *            pin list
	 */
	private void clearPin(List<MapPin> toBeClear) {
		// Each pin and its popup are cleared before the list is emptied.
		for (MapPin mp : toBeClear) {
			mp.clearPin(true);
			mp.clearPopup();
		}
		toBeClear.clear();

		requestContinuously(false);
	}

	/**
	 * Remove the specific pin from map.
	 *
	 * @param toBeRemovedPin
	 * @return true if the pin was found and removed
	 */
	public boolean removePin(Pin toBeRemovedPin) {
		// The order is invalidated even when the pin is not found.
		VALID_PIN_WEIGHT_ORDER = false; // Invalid.
		MapPin toBeRemovedMapPin = null;
		synchronized (pinDict) {
			for (MapPin mp : pinDict) {
				// Pins are matched by identity, not equals.
				if (mp.pin == toBeRemovedPin) {
					toBeRemovedMapPin = mp;
					break;
				}
			}
			if (toBeRemovedMapPin != null) {
				pinDict.remove(toBeRemovedMapPin);
				requestContinuously(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Get all pin that tag matching regex.
	 *
	 * @param regex
	 * @return
	 */
	public Pin[] getPinByTag(String regex) {
		List<Pin> ret = new ArrayList<Pin>();
		synchronized (pinDict) {
			for (MapPin mp : pinDict) {
				// String.matches requires the whole tag to match the regex.
				if (mp.pin.getTag() != null && mp.pin.getTag().matches(regex)) {
					ret.add(mp.pin);
				}
			}
		}
		return ret.toArray(new Pin[ret.size()]);
	}

	/**
	 * Get all pin from map
	 *
	 * @return
	 */
	public Pin[] getAllPin() {

		synchronized (pinDict) {
			Pin[] pins = new Pin[pinDict.size()];
			for (int i = 0; i < pins.length; i++) {
				pins[i] = pinDict.get(i).pin;
			}
			return pins;
		}
	}

	/**
	 * Set map to look at marker inside array list
	 *
	 * @param markerList
	 */
	public void bound(List<IMarker> markerList) {
		bound(markerList, true, true, false, false);
	}

	/**
	 * Set map to look at marker inside array list
	 *
	 * @param markerList
	 * @param doMoveAnimation
	 *            -do animation on move map
	 * @param doZoomAnimation
	 *            -do animation on zoom map
	 * @param onlyReturnValue
	 *            - return value only not apply anything
	 * @param fixCenter
	 *            - keep the current map center as the center of the bound
	 * @return
	 */
	public MapLocation bound(List<IMarker> markerList, boolean doMoveAnimation,
			boolean doZoomAnimation, boolean onlyReturnValue, boolean fixCenter) {
		// Sentinels mark "not yet set"; the first corner replaces them. With an empty list they
		// remain, and the center works out to -999 + 1998 / 2 = 0 on both axes.
		double maxLat = 999;
		double maxLon = 999;
		double minLat = -999;
		double minLon = -999;

		if (fixCenter) {
			List<IMarker> newMarkerList = new ArrayList<IMarker>(markerList);
			for (IMarker p : markerList) {
				MapLocation[] location = p.getBound();
				// A point marker (all four corners equal) gets a twin mirrored through the current
				// center. For example, center lat 10 and marker lat 12 give a twin at lat 8, so
				// the box stays centered on the map.
				if (location[0].equals(location[1])
						&& location[1].equals(location[2])
						&& location[2].equals(location[3])) {
					// add a marker mirrored through the current map center
					double newLat = getLocation().lat
							- (location[0].lat - getLocation().lat);

					double newLon = getLocation().lon
							- (location[0].lon - getLocation().lon);
					Pin pin = new Pin(new MapLocation(newLon, newLat), "");
					newMarkerList.add(pin);
				} else {
					for (int i = 0; i < 4; i++) {
						// do nothing

					}
				}

			}
			// This empties the caller's list whenever fixCenter is true.
			markerList.clear();
			markerList = newMarkerList;

		}

		for (IMarker p : markerList) {
			MapLocation[] bound = p.getBound();
			for (int i = 0; i < 4; i++) {
				if (maxLat == 999 || bound[i].lat > maxLat) {
					maxLat = bound[i].lat;
				}
				if (maxLon == 999 || bound[i].lon > maxLon) {
					maxLon = bound[i].lon;
				}
				if (minLat == -999 || bound[i].lat < minLat) {
					minLat = bound[i].lat;
				}
				if (minLon == -999 || bound[i].lon < minLon) {
					minLon = bound[i].lon;
				}
			}
		}
		MapLocation center = new MapLocation(minLon + (maxLon - minLon)
				/ (double) 2, minLat + (maxLat - minLat) / (double) 2);

		if (!onlyReturnValue) {
			setLocation(center, doMoveAnimation);
		}
		MapLocation topLeft = new MapLocation(minLon, maxLat);
		MapLocation bottomRight = new MapLocation(maxLon, minLat);
		PointF tl = Map.mapLocationToTranslate(topLeft);
		PointF br = Map.mapLocationToTranslate(bottomRight);
		float hDistance = Math.abs(br.x - tl.x);
		float vDistance = Math.abs(br.y - tl.y);

		boolean isH = false;
		float finalDistance = hDistance;

		// check whether the width fills the screen more than the height.
		if (hDistance / Math.abs(mapMinX * 2) > vDistance
				/ Math.abs(mapMinY * 2)) {
			isH = true;
			finalDistance = hDistance;

		} else {
			isH = false;
			finalDistance = vDistance;
		}

		float finalBoundRect = isH ? Math.abs(mapMinX * 2) : Math
				.abs(mapMinY * 2);
		// Capped at 1, so bound never zooms past scale 1. A zero distance (a single point) divides
		// to Infinity and is capped to 1.
		float scale = Math.min(finalBoundRect / finalDistance, 1f);
		LDLog.log(2, "bound", "scale=" + scale);
		int newZoomLevel = scaleToZoomlevel(scale, true, false);
		LDLog.log(2, "bound", "new zoom level=" + newZoomLevel);
		// The computed zoom is attached to the returned center even when nothing is applied.
		center.setZoom(newZoomLevel);
		if (onlyReturnValue) {
			return center;
		} else {
			setZoom(newZoomLevel, doZoomAnimation);
		}
		return center;
	}

	/**
	 * Set the visibility of pin.
	 *
	 * @param show
	 */
	public void setPinVisibility(boolean show) {
		if (show) {
			this.overlaysVisibility |= 1;
		} else {
			this.overlaysVisibility &= ~1;
		}
	}

	/**
	 * get pin visibility
	 *
	 * @return
	 */
	public boolean getPinVisibility() {
		return (this.overlaysVisibility & 1) != 0;
	}

	/**
	 * The comparator class that implement sorting pin by the weight.
	 *
	 *
	 */
	private class PinWeightSort implements Comparator<MapPin> {

		@Override
		public int compare(MapPin l1, MapPin l2) {
			// Descending order: heavier pins sort first.
			return l2.pin.weight - l1.pin.weight;
		}

	}

	/**
	 *
	 * @param p
	 * @return
	 */
	protected MapPin getMapPinByPin(Pin p) {
		synchronized (pinDict) {
			for (MapPin mp : pinDict) {
				if (mp.pin == p) {
					return mp;
				}
			}
		}
		return null;
	}

	/**
	 * show popup
	 *
	 * @param p
	 */
	protected void showPopup(Pin p, boolean showPopup) {
		MapPin mp = getMapPinByPin(p);
		if (mp == null) {
			return;
		}
		// togglePopup is called only when the state differs, but a render is requested either way.
		if (showPopup && !mp.showPopup) {
			mp.togglePopup();
		} else if (!showPopup && mp.showPopup) {
			mp.togglePopup();

		}
		requestRender("show popup from pin");
	}

	/**
	 *
	 * @param p
	 * @return
	 */
	protected boolean isShowPopup(Pin p) {
		MapPin mp = getMapPinByPin(p);
		return mp != null && mp.showPopup;
	}

	/**
	 * Get the base of map.
	 *
	 * @return
	 */
	public Layer getBase() {
		// This throws if no layer has been set.
		return layerDict.get(0);
	}

	/**
	 * Set the base of map.
	 *
	 * @param layer
	 */
	public void setBase(Layer layer) {
		synchronized (layerDict) {
			// The new base goes in at index 0, and whatever was at index 0 before (now index 1) is
			// removed. This assumes index 0 already holds the base.
			layerDict.add(0, layer);
			if (layerDict.size() > 1) {
				layerDict.remove(1);
			}

			// The zoom range is clamped to 1..20.
			setMinZoom(Math.max(1, layer.minLevel));
			setMaxZoom(Math.min(20, layer.maxLevel));

			requestContinuously();
		}
	}

	/**
	 * Add new layer to map.
	 *
	 * @param layer
	 */
	public void addLayer(Layer layer) {
		synchronized (layerDict) {
			// add layer's weight by 1 for compatible with fake base layer
			layer.weight = layer.weight + 1;
			boolean found = false;
			for (Layer l : layerDict) {
				if (l.layerName.equals(layer.layerName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				layerDict.add(layer);
				requestContinuously();
				LDLog.log(3, this.getClass().getSimpleName(),
						"Add " + layer.layerName + " to " + layer.weight + ".");
			} else {
				LDLog.log(3, this.getClass().getSimpleName(),
						"Try to add existing layer: " + layer.layerName + " to "
								+ layer.weight + ".");
			}
		}
	}

	/**
	 * Try to remove layer.
	 *
	 * @param layerId
	 *            "*" for remove all.
	 */
	public boolean removeLayer(String layerId) {
		Layer toBeRemoved = null;
		for (Layer layer : layerDict) {
			// Every match overwrites toBeRemoved, so only the last matching layer is removed. With
			// "*" that is the last layer in the list.
			if (layer.layerName.equals(layerId) || layerId.equals("*")) {
				toBeRemoved = layer;
			}
		}
		if (toBeRemoved != null) {
			layerDict.remove(toBeRemoved);
			requestContinuously();
			return true;
		}

		return false;
	}

	/**
	 * Get all layer inculding base layer.
	 *
	 * @return
	 */
	public Layer[] getAllLayer() {
		return layerDict.toArray(new Layer[layerDict.size()]);
	}

	/**
	 * Get the alwaysRenderLayerBeforeBase value.
	 *
	 * @return the alwaysRenderLayerBeforeBase
	 */
	public boolean isalwaysRenderLayerBeforeBase() {
		return alwaysRenderLayerBeforeBase;
	}

	/**
	 * Set the value of alwaysRenderLayerBeforeBase .
	 *
	 * @param alwaysRenderLayerBeforeBase
	 *            the alwaysRenderLayerBeforeBase to set
	 */
	public void setalwaysRenderLayerBeforeBase(
			boolean alwaysRenderLayerBeforeBase) {
		this.alwaysRenderLayerBeforeBase = alwaysRenderLayerBeforeBase;
	}

	/**
	 * Add animation count when the new animation is created.
	 *
	 * @param tag
	 *            - for debugging.
	 */
	private synchronized void addAnimationCount(String tag) {
		animationCount++;
	}

	/**
	 * Reduce animation count when the animation is done.
	 *
	 * @param tag
	 *            - for debugging.
	 */
	private synchronized void delAnimationCount(String tag) {
		animationCount--;
		// The count is clamped at 0, so an extra decrement cannot hide a later animation.
		if (animationCount < 0) {
			LDLog.log(1, this.getClass().getSimpleName(),
					"Over reduce animation count.");
			LDLog.log(1, this.getClass().getSimpleName(), tag + ":"
					+ animationCount);
			animationCount = 0;
		}
	}

	/**
	 * Check if there are no animation on screen.
	 *
	 * @return - true if there are no animation are playing now.
	 */
	protected boolean isNoAnimation() {
		// animationCount starts at 1, so this stays false until delAnimationCount has run once
		// more than addAnimationCount.
		return animationCount == 0;
	}

	/**
	 * Request renderer to render continuously; with delay the request is
	 * repeated after 1, 2 and 4 seconds.
	 *
	 * @param delay
	 */
	private void requestContinuously(boolean delay, final boolean force) {
		// only work for passive mode. continuously mode will be ignore it.
		renderModeListener.setRenderModeWhenNoAnimation(
				GLSurfaceView.RENDERMODE_CONTINUOUSLY, "SOMEONE REQUEST", force);
		if (delay) {
			for (int i = 0; i < 3; i++) {
				// With delay, the request repeats after 1000 * 2^i ms: 1000, 2000 and 4000 ms.
				// Each repeat uses its own Timer.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						renderModeListener.setRenderModeWhenNoAnimation(
								GLSurfaceView.RENDERMODE_CONTINUOUSLY,
								"SOMEONE REQUEST", force);
					}
				}, (long) (1000 * (Math.pow(2, i)) + 0));
			}
		}
	}

	private void requestContinuously(boolean delay) {
		requestContinuously(delay, false);
	}

	/**
	 * This is the only overload that uses the delayed repeats. The render requests do not.
	 */
	protected void requestContinuously() {
		requestContinuously(true);
	}

	@Override
	public void requestRender(String reason) {
		requestRender(reason, false);
	}

	public void requestRender(String reason, boolean force) {
		requestContinuously(false, force);
	}


	/**
	 * Enable compass.
	 *
	 */
	protected void enableCompass() {
		this.canRotate = true;
		compassSensor.registerListener(this,
				compassSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		compassSensor.registerListener(this,
				compassSensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		compassSensor.registerListener(this,
				compassSensor.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Disable compass.
	 *
	 */
	protected void disableCompass() {
		// canRotate stays true after the sensors are unregistered.
		compassSensor.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];
	private short sensorResultCount = 0;

	/**
	 * Event handler on sensor changed in order to change azimut.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The values are cloned because SensorEvent arrays may be reused by the framework.
			// Gyroscope events fall through both branches without updating anything.
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}

		// Both arrays start zeroed, so a zero component is taken to mean that sensor has not
		// reported yet.
		if (accelerometerValues[2] != 0 && magneticFieldValues[0] != 0) {
			float[] R = new float[9];
			float[] I = new float[9];

			boolean success = SensorManager.getRotationMatrix(R, I,
					accelerometerValues, magneticFieldValues);
			// Only about every 31st successful reading is applied, which throttles rotation.
			if (success && sensorResultCount > 30) {
				sensorResultCount = 0;
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				float azimut = orientation[0];
				float newAzimut = (float) Math.toDegrees(azimut);
				// getOrientation gives radians in -pi..pi. The 5 degree check does not wrap, so
				// 179 and -179 count as 358 degrees apart.
				if (Math.abs(getRotate() - newAzimut) > 5) {
					rotate(newAzimut, true);
				}
			} else if (success) {
				sensorResultCount++;
			} else {
				LDLog.log(4, "compass", "Can not computer azimut.");
			}
		} else {
			LDLog.log(4, "compass", "Sensor is not ready yet.");
		}
	}

	/**
	 * Add one fixed object to render, drawn in red.
	 *
	 * @param vertices - vertices of the object.
	 * @param verticesCount - array representing the number of entry of each vertice
	 * @param renderMode - mode of rendering object.
	 */
	public void addFixObject(float[] vertices, int[] verticesCount, short renderMode) {
		// Uses a direct, native-order buffer with 4 bytes per float, so 9 floats take 36 bytes.
		// The position is reset to 0 so reads start at the first vertex.
		FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(vertices).position(0);
		FixObject fo = new FixObject(new FloatBuffer[] { fb }, verticesCount);
		// Fixed objects are always drawn opaque red (RGBA 1,0,0,1).
		fo.setColor(new float[] { 1, 0, 0, 1 });
		fo.renderMode = renderMode;
		fixObjectList.add(fo);
	}

	public void add3DModel(float[] vertices, int verticesCount,
			float[] verticesTexture, Bitmap texture, MapLocation location) {
		// The defaults are opaque white with no random color.
		add3DModel(vertices, verticesCount, verticesTexture, texture, location,
				new float[] { 1, 1, 1, 1 }, false);
	}

	public void add3DModel(float[] vertices, int verticesCount,
			float[] verticesTexture, Bitmap texture, MapLocation location,
			float[] color) {
		add3DModel(vertices, verticesCount, verticesTexture, texture, location,
				color, false);
	}

	public void add3DModel(float[] vertices, int verticesCount,
			float[] verticesTexture, Bitmap texture, MapLocation location,
			float[] color, boolean isRandomColor) {
		FloatBuffer fbv = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fbv.put(vertices).position(0);
		FloatBuffer fbvt = ByteBuffer.allocateDirect(verticesTexture.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fbvt.put(verticesTexture).position(0);
		Pin3D p3d = new Pin3D(fbv, verticesCount, fbvt, texture, location);
		p3d.setColor(color);
		p3d.setRandomColor(isRandomColor);
		pin3DList.add(p3d);
	}

	/********************************************************************************
	 * tag
	 ********************************************************************************/

	private IPinListener tagListener;

	/**
	 * Set pin listener.
	 *
	 * @param tagListener
	 */
	public void setTagListener(IPinListener tagListener) {
		this.tagListener = tagListener;
	}

	/**
	 * Add new tag to render on map.
	 *
	 * @param tagName
	 *            - name of the tag e.g. traffic
	 * @return - true if not duplicated
	 */
	public boolean addTag(String tagName) {
		return addTag(tagName, 1, 20);
	}

	/**
	 * Add new tag to render on map.
	 *
	 * @param tagName
	 *            name of the tag e.g. traffic
	 * @param minZoom
	 *            minimum visible zoom level e.g. 1
	 * @param maxZoom
	 *            maximum visible zoom level e.g. 20
	 * @return true if not duplicated
	 */
	public boolean addTag(String tagName, int minZoom, int maxZoom) {
		// Duplicates are rejected by exact name, and this check is made before taking the lock.
		if (tags.contains(tagName)) {
			LDLog.log(4, "tag", "add duplicated tag: " + tagName);
			return false;
		}

		synchronized (tags) {
			LDLog.log(2, "tag", "add tag:" + tagName);
			tags.add(tagName);
			tagVisibleRange.put(tagName, new Integer[] { minZoom, maxZoom });

			// The tag zoom range is only widened here and is rebuilt in removeTag.
			if (minTagZoom > minZoom) {
				minTagZoom = minZoom;
			}
			if (maxTagZoom < maxZoom) {
				maxTagZoom = maxZoom;
			}
		}

		clearAllTag();
		requestRender("add tag");

		return true;
	}

	/**
	 * Remove tag from rendering. This will unload all tile of this tag.
	 *
	 * @param tagName
	 *            name of tag e.g. traffic
	 */
	public boolean removeTag(String tagName) {
		boolean ret = false;
		synchronized (tags) {
			ret = tags.remove(tagName);
			tagVisibleRange.remove(tagName);
		}

		// recalculate visible tag
		minTagZoom = 20;
		maxTagZoom = 1;
		for (String key : tagVisibleRange.keySet()) {
			Integer[] range = tagVisibleRange.get(key);
			int minZoom = range[0];
			int maxZoom = range[1];
			if (minTagZoom > minZoom) {
				minTagZoom = minZoom;
			}
			if (maxTagZoom < maxZoom) {
				maxTagZoom = maxZoom;
			}
		}

		clearAllTag();
		requestRender("remove tag");

		return ret;
	}

	/**
	 * Get name of all tag on display.
	 *
	 * @return list of tag name
	 */
	public List<String> getTag() {
		// Returns a copy, so the caller cannot change tags.
		return new ArrayList<String>(tags);
	}

	/********************************************************************************
	 * address finder thread
	 ********************************************************************************/

	private AddressFinder addressFinderThread;

	/**
	 * Get Address from service.
	 *
	 * @param location
	 *            location to look up
	 * @param listener
	 *            - call back listener
	 */
	public void getAddress(MapLocation location, IAddressListener listener) {
		// Only the newest lookup stays active; an earlier one that is still running is cancelled.
		if (addressFinderThread != null && addressFinderThread.isAlive()) {
			addressFinderThread.cancel();
		}
		addressFinderThread = new AddressFinder(listener, location);
		addressFinderThread.start();

	}

	/**
	 * Get address from center of map asynchronous.
	 *
	 */
	public void getAddress(IAddressListener listener) {
		getAddress(getLocation(), listener);
	}

	/********************************************************************************
	 * utilities
	 ********************************************************************************/

	/**
	 * This method return number of all tile that cached in tileDict
	 *
	 * @return number of tiles
	 */
	public long getCountTileInTileDict() {
		long count = 0;
		synchronized (tileDict) {
			// Sums the tiles under every key of tileDict.
			for (int key : tileDict.keySet()) {
				count += tileDict.get(key).keySet().size();
			}
		}
		return count;
	}

	/**
	 * Set map listener
	 *
	 * @param listener
	 */
	public void setListener(IMapListener listener) {
		this.listener = listener;
		message("TILE_RESOLUTION = "
				+ context.getResources().getDisplayMetrics().density, 0);
	}

	/**
	 * Get listener for calling back click event
	 *
	 * @return Listener instance
	 */
	public IClickListener getClickListener() {
		return clickListener;
	}

	/**
	 * Set listener for calling back click event
	 *
	 * @param clickListener
	 */
	public void setClickListener(IClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Get location listener
	 *
	 * @return Listener instance
	 */
	public ILocationListener getLocationListener() {
		return locationListener;
	}
}
