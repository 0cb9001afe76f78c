package com.synera.api;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.MapLocation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map implements IRequestRender, SensorEventListener {

	
	/**Synera Maps API Overlays<br/>
	 * มีธงอะไรบ้างที่ปักแผนที่ในการสั่งให้เปิด/ปิดการทำงานของ Overlays
	 * <br/>have two type CAMERA, EVENT
	 * @see Map#overLaysLoad(OVERLAYS, IPinListener, int, int)
	 * @see Map#overLaysUnload(OVERLAYS)
	 */
	public enum OVERLAYS {
		/**ปักกล้องจากระบบ Synera Camera
		 * @see Map#overLaysLoad(OVERLAYS, IPinListener, int, int)
		 * @see Map#overLaysUnload(OVERLAYS)
		 */
		CAMERA,
		/**ปักจุดเหตุการณ์จากระบบ Synera Event
		 * @see Map#overLaysLoad(OVERLAYS, IPinListener, int, int)
		 * @see Map#overLaysUnload(OVERLAYS)
		 */
		EVENT
	}

	private class FlingRotation extends Thread {
		CustomInterpolatorPan cif = new CustomInterpolatorPan();
		float targetRotate=0, currentRotate=0, newTargetRotate;
		int mode;
		boolean cancel;
		
		public FlingRotation(float targetRotate) {
			// With a render mode listener, the view switches to on-demand rendering and each frame
			// asks for one render. Without a listener, rendering stays continuous.
			currentRotate = rotate;
			if (renderModeListener != null)
				renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "MAP START FLINK ROTATE");
			else {
				requestContinuously();
			}
			
			// flip angle in case of ความยาวส่วนโค้งน้อยสุดที่ต้องการหมุน
			if (currentRotate > 0 && targetRotate < 0 && Math.abs(targetRotate-currentRotate)>180) {
				LDLog.log(Log.WARN, "Fling Rotate", "Flip 1");
				LDLog.log(Log.WARN, "Fling Rotate", currentRotate+":"+targetRotate);
				mode = 1;
				newTargetRotate = targetRotate + 360;
			} else if (currentRotate < 0 && targetRotate > 0 && Math.abs(targetRotate-currentRotate)>180) {
				LDLog.log(Log.WARN, "Fling Rotate", "Flip 2");
				LDLog.log(Log.WARN, "Fling Rotate", currentRotate+":"+targetRotate);
				mode = 2;
				newTargetRotate = targetRotate - 360;
			} else {
				newTargetRotate = targetRotate;
			}
			// Stored as a delta from the angle at construction, because run() adds the
			// interpolated fraction of this delta to currentRotate. In the 170 to 190 example the
			// delta is 20.
			this.targetRotate = newTargetRotate - rotate;
		}
		@Override
		public void run() {
			int step = 100;
			int pause = 10;
			// Runs 101 frames, from i = 0 to 100, with a 10 ms pause between them. This gives
			// roughly one second of animation. The loop stops early once cancel is set.
			for (int i=0; i<=step && !cancel; i++) {
				float interpolate = cif.getInterpolation((float)i/(float)step);
				// The angle changes under the Map lock so other code holding that lock never sees
				// it half updated.
				synchronized (Map.this) {
					rotate(currentRotate + interpolate * targetRotate, false);
				}
				if (renderModeListener != null)
					renderModeListener.requestRenderOnce("rotation animation");
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
				}
			}
			// A flipped turn can end outside the normal range, for example at 190. In that case
			// 360 is taken back off, which gives -170, the angle that was asked for.
			if (mode==1 && rotate>180) {
				Map.this.rotate(rotate-360, false);
			} else if (mode==2 && rotate<180) {
				Map.this.rotate(rotate+360, false);
			}
			requestContinuously();
			super.run();
		}
		@Override
		public void interrupt() {
			if (mode==1 && rotate>180) {
				Map.this.rotate(rotate-360, false);
			} else if (mode==2 && rotate<180) {
				Map.this.rotate(rotate+360, false);
			}
			cancel = true;
			super.interrupt();
		}
	}
	
	
	private class TileTag {
		private List<Pin> pins = new ArrayList<Pin>();
		private boolean isDownloaded;
		private TagLoader tagLoader;
		
		public TileTag() {
			
		}

		/**clear for new download
		 * @param tagName tag of the pins to remove, or "*" for all pins
		 */
		public void clear(String tagName) {
			// prepair for new download if required.
			if (tagLoader != null) {
				// Stops any download still running, so it cannot add pins after the clear.
				tagLoader.cancel();
				tagLoader.interrupt();
			}

			for (Pin p : pins) {
				// "*" removes every pin. Any other value removes only pins whose tag equals it
				// exactly.
				if (tagName.equals("*"))
					removePin(p);
				else
					if (p.getTag().equals(tagName))
						removePin(p);
			}
			// Resetting the flag lets the tile be downloaded again.
			isDownloaded = false;
		}
	}

	
	private class TagLoader extends Thread {

		private String[] args;
		private int status=0;
		private boolean isCanceled;
		private TileTag tileTag;
		private HttpURLConnection connection;
		private InputStream input;
		private int zoomLevel;
		private long tileNumber;
		public TagLoader(TileTag tileTag, String[] args) {
			this.tileTag = tileTag;
			this.args = args;
		}
		
		@Override
		public void run() {
			// Watchdog. If the pins have not been pushed (status below 3) within 5 seconds, the
			// download is cancelled. The connect timeout is 1 second.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (status<3) {
						LDLog.log(Log.WARN, "tag", "download tag timeout!");
						TagLoader.this.cancel();
					}
				}
			}, 5000);
			// Status steps are 1 started, 2 body read, 3 pins pushed and 4 finished. cancel() only
			// has an effect before 3.
			status = 1;
			// args holds the URL, the zoom level and the tile number, in that order. These are
			// parsed before the try, so a bad number ends the thread with no render request and no
			// status 4.
			zoomLevel = Integer.parseInt(args[1]);
			tileNumber = Long.parseLong(args[2]);
			try {
				URL url = new URL(args[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Referer", "synera://" + aliReferrer);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setConnectTimeout(1000);
				connection.connect();
				long start = System.currentTimeMillis();
				LDLog.log(Log.DEBUG, "tag", "executing");
				input = connection.getInputStream();
				LDLog.log(Log.DEBUG, "tag", "executing transfer in " + (System.currentTimeMillis() - start) + "ms");
				start = System.currentTimeMillis();
				
				BufferedInputStream bis = new BufferedInputStream(input);
				byte read[] = new byte[512];
				byte data[] = new byte[0];
				int count;
				// Cancelling does not stop a read that is in progress. The flag is checked only
				// between 512-byte chunks, and each chunk enlarges the buffer by a copy.
				while ((count = bis.read(read)) != -1 && !isCanceled) {
					byte tmp[] = new byte[data.length + count];
					System.arraycopy(data, 0, tmp, 0, data.length);
					System.arraycopy(read, 0, tmp, data.length, count);
					data = tmp;
				}
				String result = new String(data, "UTF-8");
				input.close();
				connection.disconnect();
				status = 2;
				LDLog.log(Log.DEBUG, "tag", "executing done[" + zoomLevel + "/" + tileNumber + "] in " + (System.currentTimeMillis() - start) + "ms");

				if (result != null && !isCanceled) {
					JSONObject jObj = new JSONObject(result);
					JSONArray jAry = jObj.getJSONArray("data");
					// Holding tileTagDict keeps the tile's pin list consistent while it is filled.
					// An entry must already exist for this zoom level and tile number; if it does
					// not, the general catch marks the tile as not downloaded.
					synchronized (tileTagDict) {
						for (int i=0; i<jAry.length() && !isCanceled; i++) {
							jObj = jAry.getJSONObject(i);
							jObj.put("type", "tag");						
							Pin p = new Pin(new MapLocation(jObj.getDouble("lon"), jObj.getDouble("lat")), String.format("%sicons_%dx/%s", "http://api.synera.com/map/images/", densityInNx, jObj.getString("icon")));
							p.setTag(jObj.toString());
							if (tagListener != null) {
								p.setListener(tagListener);
							}
							// Setting min and max zoom to the tile's own zoom means the pin
							// appears only at the zoom level it was fetched for.
							p.setMinZoom(zoomLevel);
							p.setMaxZoom(zoomLevel);
							p.setWeight(99);
							
							tileTagDict.get(zoomLevel).get(tileNumber).pins.add(p);
							pushPin(p);
						}
					}
					status = 3;
				} else {
					LDLog.log(Log.DEBUG, "tag", "result="+result+",cancel="+isCanceled);					
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Marking the tile as not downloaded lets a later pass fetch it again.
				tileTag.isDownloaded = false;
			} catch (IOException e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			} catch (Exception e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			} finally {
				// input or connection may still be null if the failure came before they were set.
				// Any error while closing is ignored, so the render request and status 4 always
				// happen.
				try {
					input.close();
					connection.disconnect();
				} catch (Exception e) {
					
				}
				requestRender("after download tag");	
				status=4;
			}
		}
		public void cancel() {
			if (status<3) {
				isCanceled = true;
				tileTag.isDownloaded = false;
			}
		}

	}

	private class CameraLoader extends Thread {
		private IPinListener listener;
		private int minZoom;
		private int maxZoom;
		private boolean cancel;

		public CameraLoader(IPinListener listener, int minZoom, int maxZoom) {
			this.listener = listener;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
		}
		@Override
		public void run() {
			String src = "http://camera.synera.com/feed/?command=json";
			try {
				URL url = new URL(src);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Referer", "synera://" + aliReferrer);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream is = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String read;
				String result = "";
				while ((read = br.readLine()) != null && !cancel) {
					result += read;
				}
				JSONArray jary = new JSONArray(result);
				for (int i=0; i<jary.length() && !cancel; i++) {
					JSONObject jObj = jary.getJSONObject(i);
					// "N" uses the still-camera icon and "Y" the motion icon. Any other motion
					// value is skipped.
					if (jObj.getString("motion").equals("N")) {
						Pin camera = new Pin(new MapLocation(jObj.getDouble("longitude"), jObj.getDouble("latitude")), "http://event.synera.com/sites/default/files/icons_" + densityInNx + "x/camera-still.png");							
						camera.setMinZoom(minZoom);
						camera.setMaxZoom(maxZoom);
						jObj.put("type", "camera");
						camera.setTag(jObj.toString());
						camera.setListener(listener);
						pushPin(camera);
						// An entry for CAMERA must already exist in eventPinCollector. This list
						// is what overLaysUnload removes.
						eventPinCollector.get(OVERLAYS.CAMERA).add(camera);
					} else if (jObj.getString("motion").equals("Y")) {
						Pin camera = new Pin(new MapLocation(jObj.getDouble("longitude"), jObj.getDouble("latitude")), "http://event.synera.com/sites/default/files/icons_" + densityInNx + "x/camera-motion.png");							
						camera.setMinZoom(minZoom);
						camera.setMaxZoom(maxZoom);
						jObj.put("type", "camera");
						camera.setTag(jObj.toString());
						camera.setListener(listener);
						pushPin(camera);
						eventPinCollector.get(OVERLAYS.CAMERA).add(camera);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		public void setCancel(boolean cancel) {
			this.cancel = cancel;
		}
	}

	private class EventLoader extends Thread {
		private IPinListener listener;
		private int minZoom;
		private int maxZoom;
		private boolean cancel;

		public EventLoader(IPinListener listener, int minZoom, int maxZoom) {
			this.listener = listener;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
		}
		@Override
		public void run() {
			String src = "http://event.synera.com/feed/json";
			try {
				URL url = new URL(src);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Referer", "synera://" + aliReferrer);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream is = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String read;
				String result = "";
				// Cancelling stops reading between lines and adding between items. Pins already
				// pushed remain on the map.
				while ((read = br.readLine()) != null && !cancel) {
					result += read;
				}
				JSONArray jary = new JSONArray(result);
				for (int i=0; i<jary.length() && !cancel; i++) {
					JSONObject jObj = jary.getJSONObject(i);
					Pin event = new Pin(new MapLocation(jObj.getDouble("longitude"), jObj.getDouble("latitude")), "http://event.synera.com/sites/default/files/icons_" + densityInNx + "x/" + jObj.getString("icon") + ".png");							
					event.setMinZoom(minZoom);
					event.setMaxZoom(maxZoom);
					jObj.put("type", "event");
					event.setTag(jObj.toString());
					event.setListener(listener);
					pushPin(event);
					// An entry for EVENT must already exist in eventPinCollector. This list is
					// what overLaysUnload removes.
					eventPinCollector.get(OVERLAYS.EVENT).add(event);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		public void setCancel(boolean cancel) {
			this.cancel = cancel;
		}
	}
	
	private class AddressFinder extends Thread {

		private IAddressListener listener;
		private MapLocation location;
		private boolean cancel;

		public AddressFinder(IAddressListener listener, MapLocation location) {
			this.listener = listener;
			this.location = location;
		}
		@Override
		public void run() {
			// Asks for the address in Thai and passes the raw response text to the listener
			// unchanged.
			String src = "http://api.synera.com/map/services/address?lon=" + location.lon + "&lat=" + location.lat + "&locale=th&key="+apiKey;
			try {
				URL url = new URL(src);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Referer", "synera://" + aliReferrer);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream is = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String read;
				String result = "";
				while ((read = br.readLine()) != null) {
					result += read;
				}
				// Cancelling only suppresses the callback. The request itself still runs to the
				// end.
				if (listener != null && !cancel)
					listener.onGetAddress(result);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		public void cancel() {
			cancel = true;
		}

	}
	protected float rotate;
	
	private boolean neverAllowParentInterceptTouchEvent = false;
	private String aliReferrer;
	private short step, count;
	protected boolean enableTouch;
	private IMessageListener messageListener;
	private IMapListener listener;
	private int densityInNx;
	private IPinListener tagListener;
	private boolean disableTouchWhenMoving;
	private CameraLoader cameraLoader;
	private EventLoader eventLoader;
	private Hashtable<OVERLAYS, List<Pin>> eventPinCollector;
	private ISetRenderMode renderModeListener;
	private String apiKey;
	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
	
	private void checkGlError(String tag) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			LDLog.log(Log.WARN, this.getClass().getSimpleName(), tag + ": " + error);
			// Any GL error is logged and then thrown, so the caller's frame is aborted.
			throw new RuntimeException(tag + ": glError " + error);
		}		
	}
	
	/**Get message listener
	 * @return {@link #messageListener}
	 */
	public IMessageListener getMessageListener() {
		return messageListener;
	}

	/**Set message listener
	 * @param messageListener
	 */
	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}


	/**Read polyline from GeoJSON
	 * @throws JSONException if problem on reading
	 */
	public void readGeoJson(String geoJson) throws JSONException {
		JSONObject jObj = new JSONObject(geoJson);
		if (jObj.has("type") && jObj.getString("type").equals("Feature")) {
			if (jObj.has("geometry")) {
				JSONObject geometry = jObj.getJSONObject("geometry");
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				// Each element of coordinates is read as a list of [lon, lat] positions and
				// becomes its own Line. For example, [[[100,13],[101,14]]] gives one line with two
				// points. A flat list of positions fails with a JSONException.
				for (int j=0; j<coordinates.length(); j++) {
					JSONArray coordinate = coordinates.getJSONArray(j);
					Line l = new Line("Line from GeoJson");
					MapLocation lineLocations[] = new MapLocation[coordinate.length()];
					for (int i=0; i<coordinate.length(); i++) {
						JSONArray location = coordinate.getJSONArray(i);
						lineLocations[i] = new MapLocation(location.getDouble(0), location.getDouble(1));
					}
					l.setLocation(lineLocations);
					addLine(l);
				}
			} else {
				throw new JSONException("Not supported JSON format, require geometry={...}");
			}
		} else {
			throw new JSONException("Not supported JSON format, require type=Feature");
		}
	}

	/**Check touch disabling when moving
	 * @return {@link #disableTouchWhenMoving}
	 */
	public boolean isDisableTouchWhenMoving() {
		return disableTouchWhenMoving;
	}

	/**Set disable touch when moving
	 * @param disableTouchWhenMoving
	 */
	public void setDisableTouchWhenMoving(boolean disableTouchWhenMoving) {
		this.disableTouchWhenMoving = disableTouchWhenMoving;
	}
	/**Add overlay ตราเข้าแผนที่
	 * @param overlays {@link OVERLAYS#CAMERA} or {@link OVERLAYS#EVENT}
	 * @param listener {@link IPinListener}
	 * @param minZoom from minimum zoom that ตราที่ต้องการแสดง
	 * @param maxZoom until maximum zoom that ตราที่ต้องการแสดง
	 * @see #overLaysUnload(OVERLAYS)
	 */
	public void overLaysLoad(Map.OVERLAYS overlays, IPinListener listener, int minZoom, int maxZoom) {

		// Starting a new loader replaces the reference without cancelling a loader that is already
		// running. Any other overlay value is ignored.
		if (overlays == OVERLAYS.CAMERA) {
			cameraLoader = new CameraLoader(listener, minZoom, maxZoom);
			cameraLoader.start();
		} else if (overlays == OVERLAYS.EVENT) {
			eventLoader = new EventLoader(listener, minZoom, maxZoom);
			eventLoader.start();
		}

	}
	/**Remove installed overlays
	 * @param overlays
	 * @see #overLaysLoad(OVERLAYS, IPinListener, int, int)
	 */
	public void overLaysUnload(Map.OVERLAYS overlays) {
		if (overlays == OVERLAYS.CAMERA) {
			// The loader is cancelled first so it stops adding pins, and then the pins collected
			// so far are removed.
			if (cameraLoader != null)
				cameraLoader.setCancel(true);
			List<Pin> pins = this.eventPinCollector.get(OVERLAYS.CAMERA);
			for (Pin pin : pins) {
				removePin(pin);
			}
		} else if (overlays == OVERLAYS.EVENT) {
			if (eventLoader != null)
				eventLoader.setCancel(true);
			List<Pin> pins = this.eventPinCollector.get(OVERLAYS.EVENT);
			for (Pin pin : pins) {
				removePin(pin);
			}
		}
	}
	
	/**set not to allow parent intercept touch event
	 * @param neverAllow
	 */
	public void setNeverAllowParentInterceptTouchEvent(boolean neverAllow) {
		this.neverAllowParentInterceptTouchEvent = neverAllow;
	}
	public boolean isNeverAllowParentInterceptTouchEvent() {
		return this.neverAllowParentInterceptTouchEvent;
	}
	/**Get touch enabled
	 * @return enabled
	 * @see #setEnableTouch(boolean)
	 */
	public boolean isEnableTouch() {
		return enableTouch;
	}

	/**Enable touch
	 * @see #isEnableTouch()
	 * @param enableZoom
	 */
	public void setEnableTouch(boolean enableZoom) {
		// The value sets enableTouch, whatever the parameter name says.
		this.enableTouch = enableZoom;
	}
	/**Get API version of Synera Map API
	 * @return the version string
	 */
	public static String getVersion() {
		return "0.1.8";
	}

	
}
