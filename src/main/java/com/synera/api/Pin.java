package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A marker drawn with an image from a URL, a resource id or a caller's Bitmap.
 */
public class Pin implements IMarker {
	private MapLocation location;
	private MapLocation fromLocation;
	private long moveStart;
	private long moveDuration;
	private String imageUrl;
	private Integer resId;
	private Bitmap image;
	private Context context;
	private String tag = "";
	private IPinListener listener;
	private IRequestRender requestRender;
	private Popup popup;

	public int weight;
	public int minZoom = 1;
	public int maxZoom = 20;
	/** Set by Map.pushPin. */
	public Map map;
	/** Anchor shift as a fraction of the image's real size. */
	public PointF offset = new PointF(0, 0);
	public int realWidth;
	public int realHeight;
	/** When true the image is loaded again on the next frame. */
	public boolean reload;
	/** When true the position is computed again on the next frame. */
	public boolean rerender;
	public boolean isMoving;

	public Pin(MapLocation location, String imageUrl) {
		this.location = location;
		this.imageUrl = imageUrl;
	}

	/**
	 * The image is the drawable resId, decoded with context.
	 */
	public Pin(MapLocation location, int resId, Context context) {
		this.location = location;
		this.resId = resId;
		this.context = context;
	}

	/**
	 * The caller keeps the bitmap, so the SDK never recycles it.
	 */
	public Pin(MapLocation location, Bitmap image) {
		this.location = location;
		this.image = image;
	}

	public MapLocation getLocation() {
		return location;
	}

	public void setLocation(MapLocation location) {
		setLocation(location, 0);
	}

	/**
	 * Moves the pin; with a duration in milliseconds it slides from its current place.
	 */
	public void setLocation(MapLocation location, long duration) {
		fromLocation = isMoving ? getMovingLocation() : this.location;
		this.location = location;
		moveStart = System.currentTimeMillis();
		moveDuration = duration;
		isMoving = duration > 0;
		rerender = true;
		if (requestRender != null)
			requestRender.requestRender("pin set location");
	}

	/**
	 * The location between the old and the new one for the time passed; the move ends at the new one.
	 */
	public MapLocation getMovingLocation() {
		float t = moveDuration > 0 ? (System.currentTimeMillis() - moveStart) / (float) moveDuration : 1;
		if (t >= 1) {
			isMoving = false;
			return location;
		}
		return new MapLocation(fromLocation.lon + (location.lon - fromLocation.lon) * t, fromLocation.lat + (location.lat - fromLocation.lat) * t);
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag == null ? "" : tag;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * The pin-order flag is static, so any weight change makes every map sort its pins again.
	 */
	public void setWeight(int weight) {
		Map.VALID_PIN_WEIGHT_ORDER = false;
		this.weight = weight;
		if (requestRender != null)
			requestRender.requestRender("pin set weight");
	}

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setListener(IPinListener listener) {
		this.listener = listener;
	}

	public boolean hasListener() {
		return listener != null;
	}

	public void setRequestRenderCallback(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}

	public Popup getPopup() {
		return popup;
	}

	public void setPopup(Popup popup) {
		this.popup = popup;
	}

	public void showPopup(boolean show) {
		if (map != null)
			map.showPopup(this, show);
	}

	public boolean isShowPopup() {
		return map != null && map.isShowPopup(this);
	}

	/**
	 * A caller's Bitmap stays the caller's, so only images the SDK decoded are recycled.
	 */
	public boolean isRequireRecycle() {
		return image == null;
	}

	@Override
	public MapLocation[] getBound() {
		return new MapLocation[] { location, location, location, location };
	}

	public boolean click(Pin pin, Pin[] otherPins) {
		return listener != null && listener.onPinClick(pin, otherPins);
	}

	public boolean longClick(Pin pin, Pin[] otherPins) {
		return listener != null && listener.onPinLongClick(pin, otherPins);
	}

	public boolean doubleClick(Pin pin, Pin[] otherPins) {
		return listener != null && listener.onPinDoubleClick(pin, otherPins);
	}

	/**
	 * Returns {textureName, null, halfWidth, halfHeight} when imc holds the image, else {key, bitmap}.
	 */
	public Object[] getPinBitmap(ImageCache imc) {
		ImageCacheData data = image != null ? imc.get(image) : resId != null ? imc.get(resId) : imc.get(imageUrl);
		if (data != null) {
			realWidth = data.halfWidth * 2;
			realHeight = data.halfHeight * 2;
			return new Object[] { data.textureName, null, data.halfWidth, data.halfHeight };
		}
		Bitmap bitmap;
		Object key;
		if (image != null) {
			bitmap = image;
			key = image;
		} else if (resId != null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			key = resId;
		} else {
			bitmap = loadFromUrl(imageUrl);
			key = imageUrl;
		}
		if (bitmap != null) {
			realWidth = bitmap.getWidth();
			realHeight = bitmap.getHeight();
		}
		return new Object[] { key, bitmap };
	}

	private Bitmap loadFromUrl(String src) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setDoInput(true);
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (Exception e) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), "Can not load pin image " + src + ": " + e.getMessage());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
