/*
 * Keeps a tiled map camera on OpenGL ES 2.0 and converts between latitude/longitude, normalised
 * 0..1 coordinates and translate units. Each frame enters draw(). It applies queued cache clears
 * and texture deletions. It then draws the background, tiles, lines, pins and popups, 3D models,
 * fixed objects, scale bar and cross sign, and finally starts tag downloads for the visible tiles.
 * Background pools, threads and timers fill bitmaps, status fields and pin lists, and the GL
 * thread turns waiting bitmaps into textures. A shared counter tracks running loads and fades.
 * Touches are turned into translate units and offered to popups, pins, lines and then the map
 * listener.
 */
package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.MapLocation;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders the map with OpenGL ES 2.0 and also receives sensor events. Everything drawn in draw()
 * must run on the GL thread.
 * <p>
 * Draws tiles, lines, pins and tag pins with OpenGL ES 2.0. The matrices built in drawMap or
 * drawMapBackground are shared by the other draw passes of the same frame.
 * <p>
 * Holds the camera state (translate, scale, zoom, rotation) and turns touches into pin, line and
 * popup hits. A point at translate (tx, ty) is drawn at pixel x = mapWidth/2 + (xTranslate - tx) *
 * scale and pixel y = mapHeight/2 + (ty - yTranslate) * scale.
 * <p>
 * Map state and overlays: tiles, layers, pins, lines, tags, fixed objects and 3D pins. It also
 * listens to sensors so the compass can rotate the map. A renderModeListener must be set before
 * any method that requests a render or moves the map, because it is dereferenced without a null
 * check.
 */
public class Map implements IRequestRender, SensorEventListener {

	/**
	 * line weight comparator class
	 *
	 *
	 */
	private class LineWeightSort implements Comparator<Line> {

		/**
		 * Sorts by descending weight: for weights 3 and 7, compare returns 4, so the weight-7 line
		 * comes first. drawLine draws in list order with a depth test that always passes, so the
		 * lightest line is drawn last and ends up on top.
		 */
		@Override
		public int compare(Line l1, Line l2) {
			return l2.weight - l1.weight;
		}

	}

	/**
	 * The comparator class that implement sorting pin by the weight.
	 *
	 *
	 */
	private class PinWeightSort implements Comparator<MapPin> {

		/**
		 * Gives pins the same descending order that LineWeightSort gives lines. drawPin draws
		 * pinDict in this order, so a weight-1 pin is drawn after, and over, a weight-99 tag pin.
		 */
		@Override
		public int compare(MapPin p1, MapPin p2) {
			return p2.pin.weight - p1.pin.weight;
		}

	}

	/**
	 * One background quad per visible tile slot. It holds only vertex positions, because
	 * glPreDrawBackgroundTiles binds the single background texture, the texture coordinates and
	 * the matrix for every tile, so the same image repeats in each slot.
	 */
	private class BackgroundTile {
        public float[] location;
        private Buffer locationBuffer;

        public BackgroundTile(int tileZoomLevel, long tileNumber) {
            location = getTilePosition(tileNumber, tileZoomLevel);

            // 64 direct bytes hold 16 floats, enough for the 12 coordinates. Native byte order is
            // what GL reads, and position(0) makes the pointer start at the first vertex.
            locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(location).position(0);
        }

        /**
         * All three parameters are unused. It only points the position attribute at this quad and
         * draws the six shared indices, so the caller must already have set the program, matrix,
         * texture and texture coordinates.
         */
        public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
            // Prepare the triangle coordinate data
            GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, locationBuffer);

            // Draw the square
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
        }
    }

	/**
	 * Download state of one tag tile: whether a load has been started, the loader doing it, and
	 * the pins it pushed onto the map, which clear() takes off again.
	 */
	private class TileTag {
        private boolean isDownloaded;
        private TagLoader tagLoader;
        private List<Pin> pins = new ArrayList<Pin>();

        public TileTag() {}

        /**
         * Stops any running loader first so it cannot push more pins, then removes pins from the
         * map: all of them for "*", otherwise only those whose tag equals tagName. Resetting
         * isDownloaded lets drawTag request the tile again.
         */
        public void clear(String tagName) {
        	//stop the loader of this tile (if any)
            if (tagLoader != null) {
                // cancel() only flags the loader, and marks the tile not downloaded while its
                // status is below 3; interrupt() also wakes the thread if it is blocked in sleep
                // or wait.
                tagLoader.cancel();
            	tagLoader.interrupt();
            }

            //remove pins of this tag only, or all of them for "*"
            for (Pin p : pins) {
            	if(tagName.equals("*")) {
            		removePin(p);
            		continue;
            	}

            	if (p.getTag().equals(tagName)){
            		removePin(p);
            	}
            }

            //mark it as not downloaded
            isDownloaded = false;
        }
    }

    /**
     * Printed by printVersion, shown in the toast of a long click when no click listener is set,
     * and returned by getVersion.
     */
    private static final String SDK_VERSION = "0.1.8";

	/**
	 * Period in milliseconds of the layer refresh timer started in init.
	 */
	public static int ONE_SEC = 1000; // 1sec
    /**
     * Tile and image shaders. The fragment colour is the sampled texel multiplied by vColor, so
     * vColor's alpha is what fades tiles, labels and pins. getHandles looks up the attribute and
     * uniform names.
     */
    private static final String tileFragmentShaderCode = "precision mediump float;uniform vec4 vColor;uniform sampler2D u_Texture;varying vec2 v_TexCoordinate;void main() {  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));}";
    private static final String tileVertexShaderCode = "uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_TexCoordinate;varying vec2 v_TexCoordinate;void main() {\tgl_Position = uMVPMatrix * vPosition;\tv_TexCoordinate = a_TexCoordinate;}";
    /**
     * Flat-colour shaders for lines, fixed objects, the scale bar and the cross sign; gl_FragColor
     * is vColor unchanged.
     */
    private static final String simpleFragmentShaderCode = "precision mediump float;uniform vec4 vColor;void main() {  gl_FragColor = vColor;}";
    private static final String simpleVertexShaderCode = "uniform mat4 uMVPMatrix;attribute vec4 vPosition;void main() {  gl_Position = uMVPMatrix*vPosition;}";
    /**
     * Slot indices into mapMessage; message() writes one slot and sends all four slots joined by
     * newlines.
     */
    private static final int MAP_MESSAGE_INDEX_DENSITY = 0;
    private static final int MAP_MESSAGE_INDEX_TILE_COUNT = 1;
    private static final int MAP_MESSAGE_INDEX_ALL_TILE_COUNT = 2;
    private static final int MAP_MESSAGE_INDEX_PIN_COUNT = 3;
    private static final int MAP_MESSAGE_INDEX_ERROR = 3;
    /**
     * renderMode values for addFixObject: FixObject.drawElements draws an indexed quad for 1 and a
     * plain triangle list for any other value.
     */
    public static final short FIX_OBJECT_RENDER_MODE_RECT = 1;
    public static final short FIX_OBJECT_RENDER_MODE_TRI = 2;
    public static int MAX_TILT = 30;
    /**
     * Zoom range. scale is 1 / 2^(MAX_ZOOM_LEVEL - zoom), so zoom 20 gives 1 and zoom 10 gives
     * 1/1024.
     */
    public static final int MAX_ZOOM_LEVEL = 20;
    public static final int MIN_ZOOM_LEVEL = 1;
    /**
     * Core and maximum size of fixThreadPool, which runs tile bitmap loads and tag loaders.
     */
    private static final int THREADPOOL_NUMBER = 4;
    private static final float FRONT_TILE_OPACITY = 1.0F;
    /**
     * Service addresses: the key checker, the tag cluster server and its icon base, the camera and
     * event feeds with their icon base, and the address lookup.
     */
    public static final String DEFAULT_API_KEY_CHECKER_URL = "http://api.synera.com/map/services/checkkey";
    public static final String DEFAULT_TAG_SERVER = "http://clusterer.synera.com/ClusterService/json/cluster/";
    public static final String DEFAULT_TAG_ICON_URL = "http://api.synera.com/map/images/";
    public static final String DEFAULT_CAMERA_URL = "http://camera.synera.com/feed/?command=json";
    public static final String DEFAULT_EVENT_URL = "http://event.synera.com/feed/json";
    public static final String DEFAULT_CAMERA_EVENT_ICON = "http://event.synera.com/sites/default/files/";
    public static final String DEFAULT_ADDRESS_URL = "http://api.synera.com/map/services/address";
    /**
     * Tile edge in screen pixels, 256 * density, set in init; density 2 gives 512. It is static,
     * so the last Map constructed sets it for every instance and for the static conversion
     * helpers.
     */
    private static int TILE_RESOLUTION;
    /**
     * Extra pixels added on every side of a hit box, 5 * density, so 10 px at density 2.
     */
    private static int TOUCHPADDING_AREA;
    /**
     * Translate coordinates are shifted by these offsets, which are centerOfMapTranslateX/Y tiles
     * times TILE_RESOLUTION; with 256-px tiles MAP_OFFSET_X is 209,152,000. pan uses them as edges
     * of the world.
     */
    private static long MAP_OFFSET_X;
    private static long MAP_OFFSET_Y;
    /**
     * Values of clearMapCache. clearMapCache(short) only records one of them, and
     * checkAndClearCache applies it at the start of the next frame on the GL thread.
     */
    public static final short CLEAR_TEXTURE_MODE_NONE = -1;
    public static final short CLEAR_TEXTURE_MODE_ALL = 0;
    public static final short CLEAR_TEXTURE_MODE_ONLY_TARGET = 1;
    public static final short CLEAR_TILE_MODE_ALL = 2;
    /**
     * Click kinds passed to IClickListener.onClick and onDoubleClick.
     */
    public static final short CLICK_ON_MAP = 0;
    public static final short CLICK_ON_PIN = 1;
    public static final short DOUBLE_CLICK_ON_MAP = 2;
    /**
     * Layer names to free in CLEAR_TEXTURE_MODE_ONLY_TARGET, joined with "|", for example "a|b".
     */
    private String targetLayerIDToRemove;
    /**
     * Bundle keys filled by longClickOnMap for IClickListener.onLongClick.
     */
    public static final String LONGCLICK_BUNDLE_LAT = "longclick_bundle_lat";
    public static final String LONGCLICK_BUNDLE_LON = "longclick_bundle_lon";
    public static final String LONGCLICK_BUNDLE_ZOOMLEVEL = "longclick_bundle_level";
    public static final String LONGCLICK_BUNDLE_TILENUMBER = "longclick_bundle_tilenumber";
    /**
     * Mode values are bit flags. setMode tests MODE_UPDATING_LOCATION (2) and MODE_COMPASS (4)
     * separately, so mode 6 turns on both.
     */
    public static final short MODE_NORMAL = 0;
    public static final short MODE_TRACK_USER = 1;
    public static final short MODE_UPDATING_LOCATION = 2;
    public static final short MODE_COMPASS = 4;
    private static final short VISIBILITY_PIN_FLAG = 0;
    private static final short VISIBILITY_LINE_FLAG = 1;
    /**
     * Fade steps for setDrawScaleBar, added to each colour channel on every drawn frame. FixObject
     * doubles the step for alpha when fading in, so 0.05 brings alpha from 0 to 1 in 10 frames.
     */
    public static final float SCALE_BAR_FADE_SLOW = 0.005F;
    public static final float SCALE_BAR_FADE_FAST = 0.05F;
    private boolean isDrawerChild = false;
    private boolean neverAllowParentInterceptTouchEvent = false;
    private int mProgram;                                                                                   //OpenGL program for drawing tile
    private int simpleMProgram;                                                                             //OpenGL program for drawing cross sign and scale bar
    /**
     * Static because the inner drawing classes (BackgroundTile, Tile, FixImageObject) use them;
     * every instance shares the handles set by the last getHandles call.
     */
    private static int mPositionHandle;
    private static int mColorHandle;
    private int mMVPMatrixHandle;
    private int simpleMPositionHandle;
    private int simpleMColorHandle;
    private int simpleMVPMatrixHandle;
    private int mTextureCoordinateHandle;
    /**
     * Each vertex has x, y and z floats, a stride of 12 bytes.
     */
    private static final int COORDS_PER_VERTEX = 3;
    /**
     * Indices 0,1,2 and 0,2,3 make two triangles from a four-vertex quad. With vertices ordered
     * top-left, bottom-left, bottom-right, top-right, as getTilePosition emits them, both
     * triangles wind counter-clockwise and survive back-face culling.
     */
    private static ShortBuffer drawOrderListBuffer;
    /**
     * Texture coordinates shared by every textured quad, one pair per vertex in the same corner
     * order as the positions.
     */
    private FloatBuffer mCubeTextureCoordinates;
    private static final int mTextureCoordinateDataSize = 2;
    SensorManager compassSensor;
    /**
     * previousZoomLevel takes the old level on each zoom change; drawMap compares the two to
     * decide whether to fill in from coarser or finer levels.
     */
    protected int zoomLevel;
    private int previousZoomLevel;

    /**
     * Camera position in translate units: the negated position of the world point at the screen
     * centre. pan bounds it to the world.
     */
    protected float xTranslate, yTranslate;
    /**
     * defaultMapMinX/Y are minus half the view width and plus half its height. mapMinX/Y add the
     * screen offsets from calculateOffset, and tile and pin culling use these wider values.
     */
    private float defaultMapMinX;
    private float defaultMapMinY;
    private float mapMinX;
    private float mapMinY;

	/**
	 * Width of the map view
	 */
	private int mapWidth;
    private int mapHeight;

    /**
	 * These values {@link #scale}, {@link #xTranslate}, {@link #yTranslate} are used to draw the map.
	 */
    protected float scale, rotate, tilt;

    /**
     * Normalised camera position, 0..1 from west to east and from north to south, refreshed only
     * by getLocation and setLocation.
     */
    private double cx, cy;
    /**
     * Zoom limits set by setMinZoom/setMaxZoom; canZoomIn and canZoomOut clamp against these as
     * well as against the fixed range.
     */
    private int userMinZoomLevel = MIN_ZOOM_LEVEL;
    private int userMaxZoomLevel = MAX_ZOOM_LEVEL;
    /**
     * Set in init from density: 266.24 * density when density exceeds 1, else 133.12 * density.
     * Density 2 gives 532.48.
     */
    protected float zoomStep;
    private static final float zoomStepK = 0.52F;
    /**
     * Passed to Layer.getTileAt on every tile load.
     */
    public boolean forceUseCache;
	protected boolean isZooming; // still zooming on camera? add or remove managed tile depend on this value
    /**
     * Set in init to the world size minus the offsets. pan accepts only x between -lockX and
     * MAP_OFFSET_X, and y between -MAP_OFFSET_Y and lockY.
     */
    private double lockX;
    private double lockY;
    protected short mode;
    /**
     * True while a FlingLocation runs with disableTouchWhenMoving set; read through isIgnoreTouch.
     */
    private boolean ignoreTouch;
    /**
     * True once setMapBackground's bitmap has been uploaded; it also makes drawMap reuse the
     * matrices that drawMapBackground built.
     */
    private boolean isLoadMapBackground;

	/**
	 * The visibility of overlays object.
	 * Used for select what will be showing on the map by using bitwise.
	 * pin => 0001
	 * line => 0010
	 */
	private short overlaysVisibility = (short) 0b11111111;
    /**
     * When false, Tile.draw shows each new tile at full opacity at once instead of fading it in.
     */
    private boolean doTileAnimation = true;
    /**
     * screenOffsetX/Y are the margins added around the view for culling. originalScreenOffsetX/Y
     * keep the caller's values, so calculateOffset can recompute after tilt or rotation changes.
     */
    private int screenOffsetX = 0;
    private int screenOffsetY = 0;
    private int originalScreenOffsetX = 0;
    private int originalScreenOffsetY = 0;
    /**
     * newScaleLabel is text waiting to become a texture on the GL thread in drawScale;
     * currentScaleLabel is the text already in scaleLabelTextureName.
     */
    private String newScaleLabel;
    private boolean isDrawScaleBar = false;
    private int scaleLabelTextureName;
    private String currentScaleLabel;
    private int currentScaleBarWidth;
    private boolean doPreShowCache = true;
    private boolean drawCrossSign = true;
    /**
     * setCanRotateCamera and setCanRotate each clear the other when turned on. calculateOffset
     * widens the culling margins when either is set.
     */
    protected boolean canRotateCamera;

	/**
	 * Whether the map may be rotated by the compass. Set to true when the
	 * compass is enabled.
	 */
	protected boolean canRotate;
    protected boolean canTilt;
    /**
     * Half-diagonal of the view in pixels, computed by calculateOffset while rotation is enabled.
     */
    private int squareOffset = -1;
    /**
     * When true, Tile.draw draws no layer of a tile until isLayerReady(true) holds.
     */
    private boolean alwaysRenderLayerBeforeBase;
	protected static boolean VALID_PIN_WEIGHT_ORDER; // while valid, pins are
														// not re-sorted on
															// every map
															// request render.
	protected static boolean VALID_LINE_WEIGHT_ORDER;
    private float scaleBarPaddingX;
    private float scaleBarPaddingY;
    /**
     * Four status strings that message() joins.
     */
    private String[] mapMessage = new String[4];

    /**
     * Target RGBA in 0..1 for the scale bar and its label. Fade-ins stop when every channel
     * reaches it, and the label text is painted in its RGB.
     */
    private float[] targetScaleBarColor;
    private boolean barFadeDone = false;
    private boolean labelFadeDone = false;
    /**
     * Set when a fade-in is requested before the bar objects exist; repaintScaleBar starts the
     * fade with fadeStepWhenCreateScaleBar once it creates them.
     */
    private boolean doFadeInWhenCreateScaleBar;
    private float fadeStepWhenCreateScaleBar;
    private float scaleBarLineWidth = 1.0F;
    private boolean scaleBarTextBold = true;
    private int scaleBarTextSize = 15;
    private boolean disableTouchWhenMoving;

	/**
	 * The pin and tag ranges start inverted (min 20, max 1) so the first pushPin or addTag sets
	 * both ends. While still inverted, drawPin and drawTag skip every zoom.
	 */
	private int minPinZoom = MAX_ZOOM_LEVEL, maxPinZoom = MIN_ZOOM_LEVEL;
    private int minTagZoom = MAX_ZOOM_LEVEL;
    private int maxTagZoom = MIN_ZOOM_LEVEL;
    private CameraLoader cameraLoader;
    private EventLoader eventLoader;
    protected boolean enableTouch;
    /**
     * Last pin whose popup togglePopup opened; checkPopupClick tests it before any pin.
     */
    private MapPin openedPopupPin;
    private MapLocationManager mlm;
    /**
     * Scratch matrices rebuilt during each frame. drawMapBackground or drawMap leaves the map's
     * full transform in mTranslateMatrix for the tile and line passes; later passes overwrite the
     * matrices for their own use.
     */
    private final float[] mTranslateMatrix = new float[16];
    private final float[] mScaleMatrix = new float[16];
	/**
     * @see {@link #rotate}
     */
	private final float[] mRotateMatrix = new float[16];
    private final float[] mTiltMatrix = new float[16];
    /**
     * Zoom level -> tile number -> Tile. init creates an inner map for each level 1..20, so
     * get(level) is never null for a valid level, and the drawing code relies on that.
     */
    private HashMap<Integer, HashMap<Long, Tile>> tileDict;
    private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
    /**
     * Map layers in drawing order; index 0 is the base set by setBase.
     */
    private List<Layer> layerDict;
    /**
     * MapPin wrappers of pushed pins, kept in descending weight order by drawPin. unFreezePin
     * swaps in a new list under this list's lock.
     */
    private List<MapPin> pinDict;
    private FixObject crossSign;
    private FixObject scaleBar;
    private FixImageObject scaleLabel;
    private List<Line> lineDict;
    private Bitmap mapBackground;
    private int mapBackgroundTextureName;
    private List<String> tags;
    /**
     * Zoom level -> tile number -> TileTag. drawTag creates the inner maps lazily, unlike
     * tileDict.
     */
    private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
    private List<FixObject> fixObjectList;
    private List<Pin3D> pin3DList;
    /**
     * Pins pushed by CameraLoader and EventLoader, kept per overlay so overLaysUnload can take
     * exactly those off the map.
     */
    private Hashtable<OVERLAYS, List<Pin>> eventPinCollector;
    /**
     * Tag name -> {minZoom, maxZoom}; drawTag uses it to choose which tags to request at the
     * current zoom.
     */
    private Hashtable<String, Integer[]> tagVisibleRange;
    private short clearMapCache = CLEAR_TEXTURE_MODE_NONE;
    /**
     * Texture names that MapPin queues for deletion. The copy-on-write list lets any thread add
     * while checkAndClearCache iterates it and deletes the textures on the GL thread.
     */
    private List<Integer> textureToBeRemoved;

	/**
	 * Keys collected during a scan and removed after it, since removing from a HashMap while
	 * iterating its key set throws ConcurrentModificationException. Each pass can record up to 100
	 * keys.
	 */
	private int[] tileDictToBeRemoveZoomLevel, tileTagDictToBeRemoveZoomLevel;
	private long[] tileDictToBeRemoveTileNumber, tileTagDictToBeRemoveTileNumber;
	private int tileDictToBeRemoveIndex, tileTagDictToBeRemoveIndex;
    /**
     * Work queue of fixThreadPool, with room for 200 tasks. _zoomIn and _zoomOut clear it so
     * queued loads for the old zoom never start.
     */
    private BlockingQueue<Runnable> linkedBlockingDeque;
    private ThreadPoolExecutor fixThreadPool;
    protected static final Semaphore semaphoreForNetwork = new Semaphore(3, true);
    protected static final Object forceSingleBackgroundThread = new Object();
    /**
     * One permit: only one FlingLocation at a time issues requestRenderOnce calls.
     */
    protected static final Semaphore semaphoreManualRender = new Semaphore(1, true);
    private ISetRenderMode renderModeListener;
    private IMapListener listener;
    private ZoomControlListener zoomControlListener;
    private IZoomListener zoomListener;
    private IMessageListener messageListener;
    private IClickListener clickListener;
    private ILocationListener locationListener;
    private ICacheListener cacheListener;
    private IStatusListener statusListener;

	/********************************************************************************
	 * tag
	 ********************************************************************************/

	private IPinListener tagListener;

	/********************************************************************************
	 * address finder thread
	 ********************************************************************************/

	private AddressFinder addressFinderThread;
    private Context context;
    private File cacheDir;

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
    private FlingRotation animationRotation;
    /**
     * densityInNx is density rounded up and capped at 4: 1.5 gives 2 and 5.0 gives 4. It selects
     * the icons_Nx folder for tag, camera and event icons.
     */
    private float density;
    private int densityInNx;
    public HashMap<String, Bitmap> iconCacheDict;
    private String apiKeyCheckerUrl;
    private String aliReferrer;
    private String apiKey;
    /**
     * Colour of the outline drawn under lines whose isDrawBound() is true.
     */
    private float[] borderColor = {0.0F, 0.0F, 0.0F, 1.0F};
    /**
     * Centre of the world in tiles; multiplied by TILE_RESOLUTION they give MAP_OFFSET_X/Y.
     */
    private static final long centerOfMapTranslateX = 817000L;
    private static final long centerOfMapTranslateY = 483000L;
    /**
     * maxTileResolution is 2^20, the tiles per side at zoom 20. tileMaxPixelLength is the world
     * width in 256-px tiles, 268,435,456, and is used for the scale bar.
     */
    private long maxTileResolution;
    private long tileMaxPixelLength;
    /**
     * Last visible-grid size reported through message(), so the message goes out only when the
     * size changes.
     */
    private int currentRenderedTileCount;
    private float[] whiteColor = {1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * π computed as 4 * atan(1); RAD is π / 180 for converting degrees to radians.
     */
    private static final double myPI = 4.0 * Math.atan(1.0);
    private static final double RAD = 0.017453292519943295;
    /**
     * Scratch lists reused across frames and clicks: drawPin fills toBeShowedPin, clickPin and
     * doubleClickPin fill pinList, and doubleClickPin fills targetPins.
     */
    private List<MapPin> toBeShowedPin;
    private PinWeightSort pinWeightSort;
    private LineWeightSort lineWeightSort;
    private List<MapPin> pinList;
    private List<MapPin> targetPins;
    /**
     * Texture cache keyed by imageCacheId. drawElement adds an entry when a pin image is uploaded,
     * and LoadPinImageTask passes the cache to pin.getPinBitmap.
     */
    private ImageCache imc;
    /**
     * timer runs the once-a-second refresh and the TagLoader timeouts. timeCountSec counts its
     * ticks. tagsHash is tags.hashCode() + zoomLevel as it was when tagsGETParams was last built.
     */
    private Timer timer;
    private long timeCountSec;
    private int tagsHash;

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

    // Mercator projection helpers between latitude and normalized map coordinates
    public static double mercLat2Norm(double norm) {
        // Takes a latitude in degrees and returns its Mercator y scaled to degrees, ln(tan(π/4 +
        // lat·π/360))·180/π. Latitude 0 gives 0; latitude 45 gives about 50.5.
        return Math.log(Math.tan(myPI * (0.25 + norm / 360.0))) * 180.0 / myPI;
    }

    /**
     * Inverse of mercLat2Norm: 360·(atan(e^(π·y/180)) − π/4)/π. y 0 gives latitude 0; y 180 gives
     * about 85.05.
     */
    public static double mercNorm2Lat(double cY) {
        return 360.0 * (Math.atan(Math.exp(myPI * cY / 180.0)) - myPI / 4.0) / myPI;
    }

    /**
     * locationY runs from 0 at the top edge to 1 at the bottom and maps to a Mercator y of 180 −
     * 360·locationY. So 0.5 gives latitude 0, and 0 gives about 85.05.
     */
    public static double locationYToLat(double locationY) {
        double norm = 180.0 - locationY * 360.0;
        return mercNorm2Lat(norm);
    }

    /**
     * Inverse of locationYToLat: latitude 0 gives 0.5, and northern latitudes give smaller values.
     */
    public static double latToLocationY(double lat) {
        double norm = mercLat2Norm(lat);
        return (-norm + 180.0) / 360.0;
    }

    /**
     * Linear: 0 gives −180 and 0.75 gives 90.
     */
    public static double locationXToLon(double valX) {
        return valX * 360.0 - 180.0;
    }

    /**
     * Linear inverse of locationXToLon: longitude 100 gives about 0.7778.
     */
    public static double lonToLocationX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    // Length in metres of one degree of longitude at the given latitude
    public static double longitudeLength(double lat) {
        // Metres per degree of longitude, 111412.84·cos φ − 93.5·cos 3φ. At the equator that is
        // 111319.34 m; at 60° it is about 55799.92 m, because cos 180° is −1.
        double rLat = lat * RAD;
        return 111412.84 * Math.cos(rLat) + -93.5 * Math.cos(3.0 * rLat);
    }

    /**
     * renderModeListener and zoomControlListener are stored before init, because init's setBase
     * calls requestContinuously and can reach setZoom, and both use renderModeListener. initGL
     * comes last and issues GL calls, which act on the GL context current on the constructing
     * thread.
     */
    public Map(Context context, int defaultZoomLevel, ISetRenderMode setRenderModeListener,
            ZoomControlListener zoomControlListener) {
        this.context = context;
        renderModeListener = setRenderModeListener;
        this.zoomControlListener = zoomControlListener;
        printVersion();
        init(defaultZoomLevel);
        initCacheFile();
        initLocation();
        initGL();
    }

    private void printVersion() {
        LDLog.log(Log.DEBUG, "VERSION", "#############################");
        LDLog.log(Log.DEBUG, "VERSION", "##### SDK VERSION " + SDK_VERSION + " #####");
        LDLog.log(Log.DEBUG, "VERSION", "#############################");
    }

	/**
	 * Builds the containers, the pool and the static geometry, installs the default base layer,
	 * reads the key settings from the manifest meta-data and starts the one-second refresh timer.
	 */
	@SuppressLint("UseSparseArrays")
	private void init(int defaultZoomLevel) {

		tileDict = new HashMap<Integer, HashMap<Long, Tile>>();
		backgroundDict = new HashMap<Integer, HashMap<Long, BackgroundTile>>();
		layerDict = new ArrayList<Layer>();
		pinDict = new ArrayList<MapPin>();
		imc = new ImageCache();

		pinWeightSort = new PinWeightSort();
		lineWeightSort = new LineWeightSort();
		toBeShowedPin = new ArrayList<MapPin>();
		pinList = new ArrayList<MapPin>();
		targetPins = new ArrayList<MapPin>();
		tags = new ArrayList<String>();
		iconCacheDict = new HashMap<String, Bitmap>();
		fixObjectList = new ArrayList<Map.FixObject>();
		pin3DList = new ArrayList<Map.Pin3D>();
		eventPinCollector = new Hashtable<OVERLAYS, List<Pin>>();
		eventPinCollector.put(OVERLAYS.CAMERA, new ArrayList<Pin>());
		eventPinCollector.put(OVERLAYS.EVENT, new ArrayList<Pin>());
		tileTagDict = new HashMap<Integer, HashMap<Long,Map.TileTag>>();
		tileDictToBeRemoveZoomLevel = new int[100];
		tileDictToBeRemoveTileNumber = new long[100];
		tileTagDictToBeRemoveZoomLevel = new int[100];
		tileTagDictToBeRemoveTileNumber = new long[100];

		lineDict = new ArrayList<Line>();
		textureToBeRemoved = new CopyOnWriteArrayList<Integer>();
		tagVisibleRange = new Hashtable<String, Integer[]>();

		linkedBlockingDeque =  new LinkedBlockingDeque<Runnable>(200);

		compassSensor = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		targetScaleBarColor = new float[]{0.0f,0.0f,0.0f,1.0f};
		// Four fixed threads; the keep-alive of 0 does not affect core threads. Once 200 tasks
		// wait in the queue, execute throws RejectedExecutionException, which Tile.draw and
		// drawTag catch.
		fixThreadPool = new ThreadPoolExecutor(THREADPOOL_NUMBER, THREADPOOL_NUMBER, 0, TimeUnit.MILLISECONDS, linkedBlockingDeque);

		float realDensity = context.getResources().getDisplayMetrics().density;
		density = realDensity;
		densityInNx = (int) Math.ceil(Math.min(4, density));
		// Density 2.0 gives 512-px tiles; density 1.5 gives 384-px tiles.
		TILE_RESOLUTION = (int) (256 * density);

		LDLog.log(Log.DEBUG, "", "tile's resolution=" + TILE_RESOLUTION);
		if (realDensity > 1) {
			zoomStep = 266.24f * realDensity;
		} else {
			zoomStep = 133.12f * realDensity;
		}
		// With 256-px tiles, MAP_OFFSET_X = 817000·256 = 209,152,000 and MAP_OFFSET_Y = 483000·256
		// = 123,648,000.
		MAP_OFFSET_X = centerOfMapTranslateX * TILE_RESOLUTION;
		MAP_OFFSET_Y = centerOfMapTranslateY * TILE_RESOLUTION;

		maxTileResolution = 1048576;
		tileMaxPixelLength = maxTileResolution * 256;
		TOUCHPADDING_AREA = (int) (5 * realDensity);

		// Default base layer: a layer named "icons" with GET parameters for the EPSG:3857
		// projection, plus HD=1 when the layer reports a density above 1. It asks for key checking
		// and is opaque. setBase puts it at index 0 and applies its zoom limits.
		Layer l = new Layer(context, "icons", 0, 0,
				"http://ms2.synera.com/mmmap/img.php", MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("proj", "epsg3857");
		params.put("c", "1");
		params.put("mode","icons");
		if (l.density > 1) {
			params.put("HD", "1");
		}
		l.setGETExtraParams(params);
		l.setTransparent(false);
		l.doCheckApiKey = true;
		setBase(l);
		// Pre-filled so that tileDict.get(level) and backgroundDict.get(level) exist for every
		// level 1..20.
		synchronized (tileDict) {
			for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
				tileDict.put(i, new HashMap<Long, Tile>());
				backgroundDict.put(i, new HashMap<Long, BackgroundTile>());
			}
		}

		// two triangles forming one quad
		drawOrderListBuffer = ByteBuffer
				.allocateDirect(12).order(ByteOrder.nativeOrder()).asShortBuffer();
		drawOrderListBuffer.put(new short[] { 0, 1, 2, 0, 2, 3 }).position(0);

		previousZoomLevel  = defaultZoomLevel;
		zoomLevel = defaultZoomLevel;

		mCubeTextureCoordinates = ByteBuffer
				.allocateDirect(32).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// The pairs (0,0), (0,1), (1,1), (1,0) match the vertex order top-left, bottom-left,
		// bottom-right, top-right, so bitmap row 0 lands on the top edge of each quad.
		mCubeTextureCoordinates.put(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f }).position(0);

		// half width and half length of each bar of the cross sign
		float crossHalfWidth, crossHalfLength;

		// Bar half-width is density·0.75 rounded, at least 0.5; half-length is density·4.5
		// rounded, at least 3. At density 2 that is 2 and 9, a cross 4 px thick and 18 px long.
		crossHalfWidth = (float) Math.max(Math.round(density * 1.5  / 2),0.5f);
		crossHalfLength = (float) Math.max(Math.round(density * 9.0f / 2.0f), 3.0f);

		// Vertical bar, then horizontal bar, both in the shared corner order so
		// drawOrderListBuffer can draw them.
		float[] vertex1 = new float[] { -crossHalfWidth, crossHalfLength, 0, -crossHalfWidth, -crossHalfLength, 0, crossHalfWidth, -crossHalfLength, 0, crossHalfWidth, crossHalfLength, 0 };
		float[] vertex2 = new float[] { -crossHalfLength, crossHalfWidth, 0, -crossHalfLength, -crossHalfWidth, 0, crossHalfLength, -crossHalfWidth, 0, crossHalfLength, crossHalfWidth, 0 };

		FloatBuffer[] tmpFB = new FloatBuffer[2];

		tmpFB[0] = ByteBuffer.allocateDirect(vertex1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
		.put(vertex1);
		tmpFB[0].position(0);

		tmpFB[1] = ByteBuffer.allocateDirect(vertex2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
		.put(vertex2);
		tmpFB[1].position(0);

		// No vertex counts are given: the default renderMode 1 draws each bar as an indexed quad.
		crossSign = new FixObject(tmpFB, null);
		crossSign.setColor(new float[] { 1.0f, 0.0f, 0.0f, 1.0f });

		// Exact power-of-two scale for the starting zoom; zoom 15 gives 1/32.
		scale = (1.0f / (1 << (MAX_ZOOM_LEVEL - zoomLevel)));
		// With 256-px tiles, lockX is 268,435,456 − 209,152,000 = 59,283,456. pan shows how these
		// values bound the camera.
		lockX = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_X;
		lockY = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_Y;

		// animationCount starts at 1, so isNoAnimation stays false until this one-shot task lowers
		// it after 500 ms.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				animationCount--;
			}
		}, 500);

		// get key, referer and apikey checker address
		try {
			// If the meta-data bundle is missing, getString throws NullPointerException, which the
			// second catch logs. A missing key is only logged. The referer falls back to the
			// package name and the checker to the default checker address.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			this.apiKey = bundle.getString("synera.map.key");
			if(this.apiKey == null) {
				LDLog.log(4, "api key" ,"API key is empty");
				LDLog.log(4, "api key", "API key is not set, make sure you have <meta-data android:name=\"synera.map.key\" android:value=\"REPLACE_WITH_YOUR_KEY\" /> in your manifest file.");
			}
			LDLog.log(3, "api key" ,"API key=" + this.apiKey);

			this.aliReferrer = bundle.getString("synera.map.referer");
			if(this.aliReferrer == null)
				this.aliReferrer = context.getPackageName();
			LDLog.log(3, "api referer", "API referer=" + this.aliReferrer);

			this.apiKeyCheckerUrl = bundle.getString("synera.map.apikeychecker");
			if(this.apiKeyCheckerUrl == null)
				apiKeyCheckerUrl = "http://api.synera.com/map/services/checkkey";
			LDLog.log(3, "api checker", "API checker=" + this.apiKeyCheckerUrl);
		} catch (PackageManager.NameNotFoundException e) {
			LDLog.log(5, "api key", "Failed to load meta-data for api key/referer/checker, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			LDLog.log(5, "api key", "Failed to load meta-data meta-data for api key/referer/checker, NullPointer: " + e.getMessage());
		}

		// start count after 1 sec.
		timer = new Timer();
		// Runs every second on the timer thread. A layer with refresh interval N is due when the
		// tick count is a multiple of N. Due names are joined with "|": intervals 5 and 10 at
		// second 10 give "A|B", and clearMapCache frees their textures on the next frame. Every
		// 15th tick also requests a render.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				timeCountSec ++;
				String refreshLayer = null;
				for (Layer layer : layerDict) {
					if(layer.getRefreshIntervalSec() == 0) {
						continue;
					}

					if(timeCountSec % layer.getRefreshIntervalSec() == 0) {
						if(refreshLayer == null)
							refreshLayer = layer.layerName;
						else
							refreshLayer += "|" + layer.layerName;
					}
				}
				if(refreshLayer != null)
					clearMapCache(CLEAR_TEXTURE_MODE_ONLY_TARGET, refreshLayer);
				if(timeCountSec % 15 == 0) {
					requestRender("refresh interval");
				}

			}
		}, ONE_SEC, ONE_SEC);
	}

	/**
	 * Picks the cache directory: the app's external files area when storage is mounted (or mounted
	 * read-only), otherwise internal storage, and creates it when missing. If the path is still
	 * not a directory, cacheDir becomes null; deleteRecursive tolerates that, and getTileAt
	 * receives it as is. clearCache calls this again to recreate the directory it deleted.
	 */
	private void initCacheFile() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Can read and write to external storage.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"), "longdomap_cache");
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Can not write to external storage, but still able to read.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"), "longdomap_cache");
		} else {
			LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Can not read and write external storage. Use internal storage instead.");
			cacheDir = new File(context.getFilesDir(), "map_cache/longdomap_cache");
		}
		if (!cacheDir.exists()) {
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), cacheDir.getAbsolutePath() + " is not exist");
			if (!cacheDir.mkdirs()) {
				LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Can not create cache directory.");
			}
		}
		else {
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), cacheDir.getAbsolutePath() + " is exist.");
		}
		if(!cacheDir.isDirectory()) {
			LDLog.log(Log.WARN, this.getClass().getSimpleName(), cacheDir.getAbsolutePath() + " is not a directoty.");
			cacheDir = null;
		}
	}

	private void initLocation() {
		mlm = new MapLocationManager(context, this);
	}

	/**
	 * Order matters: handles can only be looked up in linked programs, and the GL state is set
	 * afterwards.
	 */
	private void initGL() {
		compileAndLinkOpenGLProgram();
		getHandles();
		setOpenGLCharacteristic();
	}

	/**
	 * Runs on the GL thread from draw. The bitmap is recycled and dropped after upload, so
	 * setMapBackground needs a new bitmap for each change. The previous texture is deleted only
	 * after a new name has been generated, so a failure to generate one keeps the old background.
	 */
	private void loadMapBackground() {

		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			try {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mapBackground, 0);
				mapBackground.recycle();
				mapBackground = null;
			} catch (Exception e) {
				LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Error while loading map's background texture into GL memory: " + e.getMessage());
			}

			if(mapBackgroundTextureName != 0) {
				GLES20.glDeleteTextures(1, new int[] { mapBackgroundTextureName }, 0);
			}
			mapBackgroundTextureName = textureHandle[0];
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Map's background texture name = " + mapBackgroundTextureName);
		} else {
			LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Can not generate new texture for map's background.");
		}
	}

	/**
	 * Builds two programs: mProgram for textured quads (tiles, pins, popups, scale label,
	 * background, 3D models) and simpleMProgram for flat-colour geometry.
	 */
	private void compileAndLinkOpenGLProgram() {

		// prepare shaders and OpenGL program
		int vertexShader = Map.loadShader(GLES20.GL_VERTEX_SHADER,
				tileVertexShaderCode);
		int fragmentShader = Map.loadShader(GLES20.GL_FRAGMENT_SHADER,
				tileFragmentShaderCode);

		// The attribute and uniform names in these shader sources must match the names looked up
		// in getHandles().
		mProgram = GLES20.glCreateProgram(); // create empty OpenGL Program
		GLES20.glAttachShader(mProgram, vertexShader); // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram); // creates OpenGL program executable

		int simpleVertexShader = Map.loadShader(GLES20.GL_VERTEX_SHADER,
				simpleVertexShaderCode);
		int simpleFragmentShader = Map.loadShader(GLES20.GL_FRAGMENT_SHADER,
				simpleFragmentShaderCode);

		simpleMProgram = GLES20.glCreateProgram(); // create empty OpenGL Program
		GLES20.glAttachShader(simpleMProgram, simpleVertexShader); // add the vertex shader to program
		GLES20.glAttachShader(simpleMProgram, simpleFragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(simpleMProgram); // creates OpenGL program executable

	}

	/**
	 * mPositionHandle and mColorHandle are static and are also used by the inner classes' draw
	 * methods.
	 */
	private void getHandles() {
		// get handles
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
		// get handle to shape's transformation matrix
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

		simpleMVPMatrixHandle =  GLES20.glGetUniformLocation(simpleMProgram, "uMVPMatrix");
		simpleMPositionHandle = GLES20.glGetAttribLocation(simpleMProgram, "vPosition");
		simpleMColorHandle = GLES20.glGetUniformLocation(simpleMProgram, "vColor");
	}

	/**
	 * Returns the shader name; the compile status is not read here.
	 */
	private static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Back faces are culled, so every quad must wind counter-clockwise, as drawOrderListBuffer
	 * does. GL_ONE, GL_ONE_MINUS_SRC_ALPHA is the starting blend; several passes set their own
	 * blend function before drawing.
	 */
	private static void setOpenGLCharacteristic() {
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_BLEND); // enable blend for translucent
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// enable Z-buffer
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// always pass the depth test, so later draws cover earlier ones
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
	}

	/**
	 * A new background is uploaded before the lock, since that touches only GL. The rest runs
	 * under the Map's monitor, the one FlingLocation, FlingRotation and the animation counter also
	 * use, so a frame sees pan, rotation and counter changes whole. Order matters: cache clears
	 * come first so freed tiles reload in this frame, the background or map pass builds
	 * mTranslateMatrix for drawLine, and drawCurrentZoom fills tileLocation for drawLine and
	 * drawTag.
	 */
	protected void draw(float[] mvpMatrix) {

		if(!isLoadMapBackground && mapBackground != null)
		{
			loadMapBackground();
			isLoadMapBackground = true;
		}

		synchronized (this) {
			checkAndClearCache(zoomLevel);
			drawMapBackground(mvpMatrix);
			drawMap(mvpMatrix);
			drawLine(mvpMatrix);
			drawPin(mvpMatrix);
			draw3DModel(mvpMatrix);
			drawFixObject(mvpMatrix);
			drawScale(mvpMatrix);
			drawCrossSign(mvpMatrix);
			drawTag();
		}
	}
	/**
	 * Scratch state shared by the tile passes; each grid computation overwrites it. tileLocation
	 * keeps the last grid, which is normally the current zoom's from drawCurrentZoom, for
	 * drawLine, drawTag and removeCoveredTile.
	 */
	private String tagsGETParams = null;

	private float additionalScale;
	private long tilesPerSide;
	private long top, left, tileNumber;
	private int numWidthTile, numHeightTile;

	private long[][] tileLocation;
	private short step, count;

	private int startX;
	private int startY;
	private short stepCount;
	private short tmpStep;

	private short type;
	private long tileTop, tileLeft;
	/**
	 * Fixed objects get the bare mvpMatrix, without the map's scale, rotation or translation, so
	 * they stay in place on screen.
	 */
	private void drawFixObject(float[] mvpMatrix){
		preDrawFixObject();
		for( FixObject fo : fixObjectList){
			fo.drawElements(mvpMatrix);
		}
		postDrawFixObject();
	}

	/**
	 * 3D models show only from zoom 15. Scale, tilt and rotation are rebuilt into the shared
	 * matrices after the pin and line passes have used them. The depth test switches to GL_LEQUAL
	 * and culling is turned off so model triangles hide each other whatever their winding; both
	 * are restored for the 2D passes that follow.
	 */
	private void draw3DModel(float[] mvpMatrix){

		if(zoomLevel < 15 || pin3DList.size() == 0)
			return;

		Matrix.scaleM(mScaleMatrix, 0, mvpMatrix, 0 , scale, scale, scale );

		Matrix.rotateM(mTiltMatrix, 0, mScaleMatrix, 0 , -tilt, 1.0f, 0.0f, 0.0f); // tilt
		Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0,  rotate, 0.0f, 0.0f, 1.0f); // rotate
		preDraw3DPin();
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		for(Pin3D p3d : pin3DList){
			p3d.drawElements(mRotateMatrix);
		}
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		postDraw3DPin();
	}

    /**
     * Asks the tag server for the tags visible at this zoom, one TagLoader per visible tile on the
     * pool, skipping tiles whose TileTag is already marked downloaded. Nothing is requested while
     * zooming or outside the combined tag zoom range.
     */
    private void drawTag() {
        // reject if the conditions are not valid
        if (isZooming || minTagZoom > zoomLevel || maxTagZoom < zoomLevel) return;

        synchronized (tags) {
            // regenerate GET params (only when it is needed)
            if (tagsHash != tags.hashCode() + zoomLevel) {
                // Rebuilt only when tags.hashCode() + zoomLevel changes. A tag out of range at
                // this zoom takes no index, so tags a and b both visible give
                // "?tag[0]=a&tag[1]=b".
                tagsGETParams = null;
                int i = 0;
                for (String tagName : tags) {
                    Integer[] range = tagVisibleRange.get(tagName);
                    if (range[0] <= zoomLevel && range[1] >= zoomLevel) {
                        if (tagsGETParams == null) tagsGETParams = "?tag[0]=" + tagName;
                        else tagsGETParams += "&tag[" + i + "]=" + tagName;
                        i++;
                    }
                }
                tagsHash = tags.hashCode() + zoomLevel;
                LDLog.log(Log.DEBUG, "tag", "Recalculate GET params for downloading tags: " + tagsGETParams);
            }
        }

        // if no tag selected, clear all tags
        if (tags.size() == 0) {
            // With no tags left, every tag tile is cleared and nothing is requested.
            tagsGETParams = "";
            clearAllTag();
            return;
        }

        // No tag's range covers this zoom, so there is nothing to ask for.
        if (tagsGETParams == null) return;

        synchronized (tileTagDict) {
            // The zoom is read once, so every URL and TileTag in this pass uses the same level.
            int tmpZoomLevel = zoomLevel;
            for (long index[] : tileLocation) {
                for (long tileNumber : index) {
                    // The URL is the tag server, the projection's SRS lowercased with colons
                    // removed ("EPSG:3857" becomes "epsg3857"), the zoom, the tile number, a fixed
                    // segment, the tag parameters and the key.
                    String url = DEFAULT_TAG_SERVER + getBase().getProjection().srs.replace(":", "").toLowerCase(Locale.ENGLISH) + "/" + tmpZoomLevel + "/" + tileNumber + "/" + "th" + tagsGETParams + "&key=" + apiKey;

                    if (tileTagDict.get(tmpZoomLevel) == null) tileTagDict.put(tmpZoomLevel, new HashMap<Long, TileTag>());
                    if (tileTagDict.get(tmpZoomLevel).get(tileNumber) == null) tileTagDict.get(tmpZoomLevel).put(tileNumber, new TileTag());

                    TileTag tileTag = tileTagDict.get(tmpZoomLevel).get(tileNumber);
                    if (tileTag == null || tileTag.isDownloaded) continue;

                    try {
                        TagLoader tagLoader = new TagLoader(tileTag, new String[]
                                {
                                        url, String.valueOf(tmpZoomLevel), String.valueOf(tileNumber)
                                });
                        // When the queue is full, execute throws and the catch leaves isDownloaded
                        // false, so the tile is tried again on the next frame. The tile's previous
                        // loader is cancelled only after the new one is queued.
                        fixThreadPool.execute(tagLoader);

                        // cancel the current one before it finish
                        if (tileTag.tagLoader != null) tileTag.tagLoader.cancel();

                        tileTag.isDownloaded = true;
                        tileTag.tagLoader = tagLoader;
                    } catch (Exception e) {
                        LDLog.log(Log.WARN, "download tag", "error downloading tags: " + e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Runs on a new thread: every TileTag clears its pins and stops its loader, then the whole
     * dictionary is emptied so the next drawTag starts every tile afresh.
     */
    private void clearAllTag() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (tileTagDict) {
                    for (int zoomlevel : tileTagDict.keySet()) {
                        for (long tileNumber : tileTagDict.get(zoomlevel).keySet()) {
                            TileTag tileTag = tileTagDict.get(zoomlevel).get(tileNumber);
                            if (tileTag != null) tileTag.clear("*");
                        }
                    }
                    tileTagDict.clear();
                }
            }
        }
        ).start();
    }

    /**
     * Cancels, on a new thread, the tag loaders of every zoom except the new one; loaders that
     * already pushed their pins (status 3 or more) ignore the cancel.
     */
    private void cancelDownloadTag(final int currentZoomlevel) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (tileTagDict) {
                    for (int zoomlevel : tileTagDict.keySet()) {
                        if (zoomlevel == currentZoomlevel) continue;
                        for (long tileNumber : tileTagDict.get(zoomlevel).keySet()) {
                            TileTag tileTag = tileTagDict.get(zoomlevel).get(tileNumber);
                            if (tileTag != null && tileTag.tagLoader != null) tileTag.tagLoader.cancel();
                        }
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Lines are re-sorted only after addLine or removeLine. A line with isDrawBound() first gets
     * its bound drawn in black at width 2, then the line itself over it, all with the
     * mTranslateMatrix built earlier in the frame.
     */
    private void drawLine(float[] mvpMatrix) {
        if ((overlaysVisibility & 2) == 0) return;
        synchronized (lineDict) {
            if (!VALID_LINE_WEIGHT_ORDER) {
                LDLog.log(Log.VERBOSE, "draw line", "recalculate line order");
                Collections.sort(lineDict, lineWeightSort);
                VALID_LINE_WEIGHT_ORDER = true;
            }
        }

        Line border;
        for (Line line : lineDict) {
            if (line.isDrawBound()) {
                border = line.getLineBound();
                border.setColor(borderColor);
                border.setWidth(2);
                drawLine(border, mTranslateMatrix);
            }
            drawLine(line, mTranslateMatrix);
        }
    }

    /**
     * A frame that finds scaleBar null creates the bar and label through
     * calculateScaleBarDimension(false). New label text becomes a texture here because
     * changeScaleBarLabel makes GL calls, while calculateScaleBarDimension also runs from pan on
     * animation threads. Both objects use the bare mvpMatrix, so they stay fixed on screen.
     */
    private void drawScale(float[] mvpMatrix) {
        if (!isDrawScaleBar) return;

        if (scaleBar != null) {
            preDrawFixObject();
            scaleBar.drawElements(mvpMatrix);
            postDrawFixObject();

            if (newScaleLabel != null) {
                changeScaleBarLabel(newScaleLabel);
                newScaleLabel = null;
                scaleLabel.drawElements(mvpMatrix);
            } else {
                scaleLabel.drawElements(mvpMatrix);
            }

        } else {
            calculateScaleBarDimension(false);
        }
    }

    /**
     * The cross sign sits at the origin of the bare projection, the centre of the view.
     */
    private void drawCrossSign(float[] mvpMatrix) {
        if (drawCrossSign) {
            preDrawFixObject();
            crossSign.drawElements(mvpMatrix);
            postDrawFixObject();
        }
    }

    /**
     * The chain is projection·scale·(tilt)·(rotate)·translate, so vertices are first moved by the
     * camera translate, then rotated, tilted and scaled. Tile vertices sit at the negated
     * translate of what they show, so the camera point lands at the origin: a vertex at
     * −xTranslate moves to 0, the centre of the view.
     */
    private void drawMapBackground(float[] mvpMatrix) {
        if (!isLoadMapBackground) return;

        Matrix.scaleM(mScaleMatrix, 0, mvpMatrix, 0, scale, scale, scale);
        if (canRotate) {
            if (canTilt) {
                Matrix.rotateM(mTiltMatrix, 0, mScaleMatrix, 0, -tilt, 1f, 0f, 0f);
                Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0, rotate, 0f, 0f, 1f);
                Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, xTranslate, yTranslate, 0f);
            } else {
                Matrix.rotateM(mRotateMatrix, 0, mScaleMatrix, 0, rotate, 0f, 0f, 1f);
                Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, xTranslate, yTranslate, 0f);
            }
        } else {
            if (canTilt) {
                Matrix.rotateM(mTiltMatrix, 0, mScaleMatrix, 0, -tilt, 1f, 0f, 0f);
                Matrix.translateM(mTranslateMatrix, 0, mTiltMatrix, 0, xTranslate, yTranslate, 0f);
            } else {
                Matrix.translateM(mTranslateMatrix, 0, mScaleMatrix, 0, xTranslate, yTranslate, 0f);
            }
        }

        drawBackground(zoomLevel);
    }

    /**
     * Computes the same visible grid as drawCurrentZoom and draws the background texture into each
     * slot, calling drawBackgroundTilesInLineOrder with the tileNumber field just set. It also
     * fills tileLocation, but drawCurrentZoom recomputes it later in the frame.
     */
    private void drawBackground(int zoomLevel) {
        additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoomLevel));
        tilesPerSide = 1 << zoomLevel;
        left = (long) Math.max(0, (mapMinX - (xTranslate - (MAP_OFFSET_X - 50)) / (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        top = (long) Math.max(0, -(mapMinY - (yTranslate + (MAP_OFFSET_Y - 50)) / (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        // mapMinX is the negative half of the view width. Example: mapMinX = -540, TILE_RESOLUTION
        // = 256, additionalScale = 1 gives ceil(4.22) + 1 = 6 columns; the +1 covers a partly
        // visible tile. Capped at tilesPerSide.
        numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, tilesPerSide);
        numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, tilesPerSide);

        // get a list of tile number need to be rendered
        tileLocation = new long[numHeightTile][numWidthTile];
        for (int i = 0; i < numHeightTile; i++) {
            for (int j = 0; j < numWidthTile; j++) {
                tileNumber = (top + i) * tilesPerSide + (left + j);
                // Numbers outside 0 .. tilesPerSide² − 1 are skipped, and their tileLocation slot
                // stays 0.
                if (tileNumber > tilesPerSide * tilesPerSide - 1 || tileNumber < 0) continue;
                drawBackgroundTilesInLineOrder(zoomLevel);
                tileLocation[i][j] = tileNumber;
            }
        }
    }

    /**
     * The matrices are built here only when the background pass has not built them. Visible flags
     * are cleared before any pass so that only tiles drawn this frame end up marked. Coarser or
     * finer levels are drawn first so the current level covers them, and removal runs last so it
     * sees this frame's marks.
     */
    private void drawMap(float[] mvpMatrix) {
        if (!isLoadMapBackground) {
            Matrix.scaleM(mScaleMatrix, 0, mvpMatrix, 0, scale, scale, scale);
            if (canRotate) {
                if (canTilt) {
                    Matrix.rotateM(mTiltMatrix, 0, mScaleMatrix, 0, -tilt, 1f, 0f, 0f);
                    Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0, rotate, 0f, 0f, 1f);
                    Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, xTranslate, yTranslate, 0f);
                } else {
                    Matrix.rotateM(mRotateMatrix, 0, mScaleMatrix, 0, rotate, 0f, 0f, 1f);
                    Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, xTranslate, yTranslate, 0f);
                }
            } else {
                if (canTilt) {
                    Matrix.rotateM(mTiltMatrix, 0, mScaleMatrix, 0, -tilt, 1f, 0f, 0f);
                    Matrix.translateM(mTranslateMatrix, 0, mTiltMatrix, 0, xTranslate, yTranslate, 0f);
                } else {
                    Matrix.translateM(mTranslateMatrix, 0, mScaleMatrix, 0, xTranslate, yTranslate, 0f);
                }
            }
        }

        clearTileVisibleFlag();

        // draw other zoom
        drawOtherZoom(zoomLevel, previousZoomLevel <= zoomLevel);

        // draw current zoom
        drawCurrentZoom(zoomLevel, layerDict);

        removeCoveredTile(zoomLevel);
        removeInvisibleTile(false);
    }

    /**
     * additionalScale is scale·2^(20−z), which is 1 at an exact zoom. left is the column under the
     * left view edge: at zoom 10 with cx 0.5 and 256-px tiles, the centre is at pixel 131,072;
     * minus half of a 1080-px width that is 130,532, so left is 509. The 50 shifts this by
     * 50/2^(20−z) px. A 1920-px height gives ceil(1920/256)+1 = 9 rows, capped at tilesPerSide, so
     * zoom 1 shows at most 2×2.
     */
    private void drawCurrentZoom(final int zoomLevel, List<Layer> layerList) {
        glPreDrawTiles();

        additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoomLevel));
        tilesPerSide = 1 << zoomLevel;
        left = (long) Math.max(0, (mapMinX - (xTranslate - (MAP_OFFSET_X - 50)) / (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        top = (long) Math.max(0, -(mapMinY - (yTranslate + (MAP_OFFSET_Y - 50)) / (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, tilesPerSide);
        numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, tilesPerSide);

        // The tile count message, such as "5x9=45", goes out only when the count changes.
        if (currentRenderedTileCount != numWidthTile * numHeightTile) {
            currentRenderedTileCount = numWidthTile * numHeightTile;
            if (listener != null) message(numWidthTile + "x" + numHeightTile + "=" + currentRenderedTileCount, MAP_MESSAGE_INDEX_TILE_COUNT);
        }

        // get a list of tile number need to be rendered
        tileLocation = new long[numHeightTile][numWidthTile];
        for (int i = 0; i < numHeightTile; i++) {
            for (int j = 0; j < numWidthTile; j++) {
                tileNumber = (top + i) * tilesPerSide + (left + j);
                if (tileNumber > tilesPerSide * tilesPerSide - 1 || tileNumber < 0) continue;
                tileLocation[i][j] = tileNumber;
            }
        }

        // After drawing, loads of tiles not marked visible this frame are cancelled at every zoom
        // level.
        drawTilesFromCenter(zoomLevel, layerList);
        cancelLoadTextureInvisibleTile();
        glPostDrawTiles();
    }

    /**
     * Draws every tile of the current zoom in row order, 4^z tiles (16 at zoom 2), creating
     * missing ones; it does not mark tiles visible.
     */
    private void drawTheWholeMap(List<Layer> layerList) {
        glPreDrawTiles();
        tilesPerSide = 1 << zoomLevel;
        for (int i = 0; i < tilesPerSide; i++) {
            for (int j = 0; j < tilesPerSide; j++) {
                long tileNumber = i * tilesPerSide + j;
                if (tileDict.get(zoomLevel).get(tileNumber) == null) tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel, tileNumber));
                tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
                tileDict.get(zoomLevel).get(tileNumber).draw(this.context, false, false);
            }
        }
        glPostDrawTiles();
    }

    /**
     * Draws pins that are within their own zoom range and inside a box around the camera of half
     * the view plus the pin size, in translate units: a view half-width of 540 and a pin width of
     * 48 at scale 1/32 give ±18,816. Pins outside drop their bitmaps and go back to not loaded, so
     * they load again when they return. All pins are drawn before any popup, so popups cover pins.
     */
    private void drawPin(float[] mvpMatrix) {
        if ((overlaysVisibility & 1) == 0) return;

        // current zoom out of pin visibility range
        if (zoomLevel < minPinZoom || zoomLevel > maxPinZoom) return;

        synchronized (pinDict) {
            // re-calculate pin order
            if (!VALID_PIN_WEIGHT_ORDER) {
                LDLog.log(Log.VERBOSE, "pin", "Re-calculate pins order.");
                Collections.sort(pinDict, pinWeightSort);
                VALID_PIN_WEIGHT_ORDER = true;
            }

            toBeShowedPin.clear();

            preDrawPin();
            for (MapPin mp : pinDict) {
                // check min and max zoom for showing pin
                if (mp.pin.getMinZoom() > zoomLevel || mp.pin.getMaxZoom() < zoomLevel) continue;

                // check whether pin needs to be shown (depending on its visibiltiy & its x,y)
                float tmpX = (mapMinX - mp.halfWidth * 2) / scale;
                float tmpY = (mapMinY + mp.halfHeight * 2) / scale;
                if (xTranslate - tmpX <= mp.tx || xTranslate + tmpX >= mp.tx || yTranslate - tmpY >= mp.ty || yTranslate + tmpY <= mp.ty) {
                    mp.clearPin(true);
                    continue;
                }
                toBeShowedPin.add(mp);
            }
        }

        // The pin count message is sent on every frame.
        message("Pin=" + toBeShowedPin.size(), MAP_MESSAGE_INDEX_PIN_COUNT);

        // A white vColor lets pin texels pass through unchanged.
        GLES20.glUniform4fv(mColorHandle, 1, whiteColor, 0);
        for (MapPin mapPin : toBeShowedPin) mapPin.drawElement(mvpMatrix);
        for (MapPin mapPin : toBeShowedPin) mapPin.drawElementPopup(mvpMatrix);
        postDrawPin();
    }

    private void postDrawPin() {
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Tile program with premultiplied-alpha blending; the texture coordinates set here serve every
     * pin, popup and label quad drawn after it.
     */
    private void preDrawPin() {
        GLES20.glUseProgram(mProgram);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 2 * 4, mCubeTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Unlike preDrawPin it sets no texture coordinates, since each Pin3D points them at its own
     * buffer, and it blends with source alpha.
     */
    private void preDraw3DPin() {
        GLES20.glUseProgram(mProgram);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void postDraw3DPin() {
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Flat-colour program; each object sets its own matrix, colour and vertex pointer.
     */
    private void preDrawFixObject() {
        GLES20.glUseProgram(simpleMProgram);
        GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
    }

    private void postDrawFixObject() {
        GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
    }

    private void drawTilesFromCenter(int zoomLevel, List<Layer> layerList) {
        // walk the visible tiles in a spiral (right, down, left, up) with growing
        // run lengths, so the tiles near the center are drawn first

        // start from the center
        startX = (numWidthTile - 1) / 2;
        startY = (numHeightTile - 1) / 2;

        // For a 3×3 grid starting at (1,1), runs of 1, 1, 2, 2 and 3 visit the centre, then right,
        // down-right, down, down-left, left, up-left, up and up-right. Cells outside the grid are
        // stepped over without counting.
        stepCount = 0;
        count = 0;
        type = 1;
        tmpStep = 1;
        step = 1;
        // The loop ends once the spiral has drawn as many tiles as the grid holds; the spiral
        // keeps growing until it has reached every cell.
        long tileCount = (numWidthTile * numHeightTile);
        synchronized (tileDict) {
            while (count < tileCount) {

                if (startX >= 0 && startY >= 0 && startX < numWidthTile && startY < numHeightTile) {
                    tileNumber = tileLocation[startY][startX];
                    // Each visited tile is created if missing, matched to the current layer list,
                    // drawn and marked visible for this frame.
                    if (tileDict.get(zoomLevel).get(tileNumber) == null) tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel, tileNumber));
                    tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
                    tileDict.get(zoomLevel).get(tileNumber).draw(this.context, false, false);
                    tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
                    count++;
                }

                // direction of drawing
                if (type % 4 == 1) startX++;
                else if (type % 4 == 2) startY++;
                else if (type % 4 == 3) startX--;
                else if (type % 4 == 0) startY--;

                tmpStep--;
                if (tmpStep == 0) {
                    stepCount++;
                    if (stepCount == 2) {
                        step++;
                        stepCount = 0;
                    }
                    tmpStep = step;
                    type++;
                }
            }//end while loop
        }
    }

    /**
     * Draws the tile held in the tileNumber field at the given zoom, creating it if needed, so the
     * caller must set tileNumber first.
     */
    private void drawTilesInLineOrder(int zoomLevel, List<Layer> layerList) {
        if (tileDict.get(zoomLevel).get(tileNumber) == null) tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel, tileNumber));
        tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
        tileDict.get(zoomLevel).get(tileNumber).draw(this.context, false, false);
    }

	/**
	 * Background counterpart of drawTilesInLineOrder, wrapped in a pre-draw that binds the
	 * background texture for this single tile.
	 */
	private void drawBackgroundTilesInLineOrder(int zoomLevel) {
		glPreDrawBackgroundTiles();

		if (backgroundDict.get(zoomLevel).get(tileNumber) == null) {
			backgroundDict.get(zoomLevel).put(tileNumber, new BackgroundTile(zoomLevel, tileNumber));
		}
		backgroundDict.get(zoomLevel).get(tileNumber).draw(context, false, false);

		glPostDrawTiles();
	}

	/**
	 * Runs only while isZooming. Zooming in draws every coarser level from 1 upward; zooming out
	 * draws every finer level from 20 downward. Both end next to the current level, so the closest
	 * level is drawn last and on top. isZooming takes each call's result, so it stays true only
	 * while that last level still has tiles in view.
	 */
	private void drawOtherZoom(int currentZoomLevel, boolean isZoomIn) {
		if (isZooming == true) {
			if (isZoomIn == true) {
				for (int zoomLevel = MIN_ZOOM_LEVEL; zoomLevel < currentZoomLevel; zoomLevel++) {
					isZooming = drawOtherZoom(zoomLevel, currentZoomLevel);
				}
			} else {
				for (int zoomLevel = MAX_ZOOM_LEVEL; zoomLevel > currentZoomLevel; zoomLevel--) {
					isZooming = drawOtherZoom(zoomLevel, currentZoomLevel);
				}
			}
		}
	}

	/**
	 * Only tiles already in tileDict are drawn, and with ignoreUnload no new loads start. Marking
	 * them visible keeps cancelLoadTextureInvisibleTile off their loads this frame. This grid has
	 * no +1 and no 50 shift, and the row and column tests also accept top + numHeightTile and left
	 * + numWidthTile.
	 */
	private boolean drawOtherZoom(int zoomLevel, int currentZoomLevel) {
		boolean zooming = false;
		glPreDrawTiles();

		additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoomLevel));

		// Tiles per row at this level. A tile number is row*tilesPerSide + col, so at zoom 3 tile
		// 19 is row 2, col 3.
		tilesPerSide = 1 << zoomLevel;

		left = (long) Math.max(0, (mapMinX - (xTranslate - MAP_OFFSET_X) / (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale) / (TILE_RESOLUTION * additionalScale));
		top = (long) Math.max(0, -(mapMinY - (yTranslate + MAP_OFFSET_Y) / (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale) / (TILE_RESOLUTION * additionalScale));
		numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / TILE_RESOLUTION / additionalScale), tilesPerSide);
		numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / TILE_RESOLUTION / additionalScale), tilesPerSide);

		synchronized (tileDict) {

			for (final Long tileNumber : tileDict.get(zoomLevel).keySet()) {
				tileTop = (int) (tileNumber / tilesPerSide);
				tileLeft = tileNumber % tilesPerSide;

				if (tileNumber >= 0 && tileNumber <= tilesPerSide * tilesPerSide - 1 && tileTop >= top && tileTop <= (top + numHeightTile) && tileLeft >= left && tileLeft <= (left + numWidthTile)) {
					tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
					tileDict.get(zoomLevel).get(tileNumber).draw(context, true, false);
					zooming = true;
				}

			}

		}

		glPostDrawTiles();

		return zooming;
	}

	/**
	 * Binds the single background texture once, so every background quad shows the same image, and
	 * blends with source alpha at a full white colour.
	 */
	private void glPreDrawBackgroundTiles() {
		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 8, mCubeTextureCoordinates);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUniform4fv(mColorHandle, 1, whiteColor, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapBackgroundTextureName);
	}

	/**
	 * Tile.draw binds textures per layer, so this only sets the program, the shared texture
	 * coordinates and the map matrix.
	 */
	private void glPreDrawTiles() {
		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 8, mCubeTextureCoordinates);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	}

	private void glPostDrawTiles() {

		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}

	/**
	 * A line is drawn when any corner of its bound falls in a visible tile, or else when any
	 * visible tile lies inside the tile rectangle spanned by bound[0] and bound[2]; the swaps put
	 * that rectangle's edges in order. A bound spanning columns 5..9 and rows 3..4 is drawn when
	 * column 7, row 3 is visible, even though no corner is.
	 */
	private void drawLine(Line line, float[] mvpMatrix) {
		MapLocation[] bound = line.getBound();
		boolean draw = false;
		for (int i = 0; i < 4; i++) {
			long tileNumber = Map.locationToTileNumber(bound[i], zoomLevel);
			if (isLongArray2contains(tileLocation, tileNumber)) {
				draw = true;
				break;
			}

		}

		if (!draw) {
			tilesPerSide = 1 << zoomLevel;
			long left = (locationToTileNumber(bound[0], zoomLevel) % tilesPerSide);
			long top = (locationToTileNumber(bound[0], zoomLevel) / tilesPerSide);
			long right = (locationToTileNumber(bound[2], zoomLevel) % tilesPerSide);
			long bottom = (locationToTileNumber(bound[2], zoomLevel) / tilesPerSide);
			if (left > right) {
				long tmp = left;
				left = right;
				right = tmp;
			}
			if (bottom < top) {
				long tmp = bottom;
				bottom = top;
				top = tmp;
			}
			loop: for (long[] i : tileLocation) {
				for (long j : i) {
					long bTop = (j / tilesPerSide);
					long bLeft = (j % tilesPerSide);
					if (bLeft <= right && bLeft >= left && bTop <= bottom && bTop >= top) {
						draw = true;
						break loop;
					}
				}
			}
		}
		if (draw == false)
			return;
		drawLine(line.floatBuffer, line.getWidth(), line.color, line.vertextCount, mvpMatrix);
	}

	/**
	 * Draws the vertices in order as one GL_LINE_STRIP in a flat colour with source-alpha
	 * blending; the GL implementation may clamp glLineWidth.
	 */
	private void drawLine(FloatBuffer data, int width, float[] color, int vertextCount, float[] mvpMatrix) {
		GLES20.glUseProgram(simpleMProgram);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
		GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mvpMatrix, 0);
		GLES20.glLineWidth(width);

		GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
		GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, data);

		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertextCount);

		GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
	}

	/**
	 * Frees the textures of tiles left unmarked this frame and removes those tiles: at the current
	 * zoom only, or at every zoom when forceRemove is true.
	 */
	private void removeInvisibleTile(boolean forceRemove) {
		// remove tiles that are not marked as visible

		synchronized (tileDict) {
			tileDictToBeRemoveIndex = 0;
			for (final int z : tileDict.keySet()) {
				if (z != zoomLevel && forceRemove == false)
					continue;
				try {
					for (final Long tileNumber : tileDict.get(z).keySet()) {
						if (tileDict.get(z).get(tileNumber).tile_status == Tile.TILE_NOT_VISIBLE) {
							tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = z;
							tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileNumber;
							tileDictToBeRemoveIndex++;

						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			for (int i = 0; i < tileDictToBeRemoveIndex; i++) {
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).get(tileDictToBeRemoveTileNumber[i]).removeLayer("*");
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);
			}
			tileDictToBeRemoveIndex = 0;
		}
	}

	/**
	 * Cancels loads of tiles left unmarked this frame at every zoom; Tile.cancelLoadBitmap stops
	 * only loads that have not started running.
	 */
	private void cancelLoadTextureInvisibleTile() {

		synchronized (tileDict) {
			for (final int zoomLevel : tileDict.keySet()) {
				for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
					if (tileDict.get(zoomLevel).get(tileNumber).tile_status == Tile.TILE_NOT_VISIBLE) {
						tileDict.get(zoomLevel).get(tileNumber).cancelLoadBitmap("*");
					}
				}
			}

		}
	}

	/**
	 * Marks every tile not visible, so each frame's passes must mark the tiles they show again.
	 */
	private void clearTileVisibleFlag() {

		// clear the visible flag
		synchronized (tileDict) {
			for (final int zoomLevel : tileDict.keySet()) {
				for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
					tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_NOT_VISIBLE;
				}
			}
		}
	}

	/**
	 * Applies a pending clearMapCache request on the GL thread, where textures can be deleted. ALL
	 * frees every layer texture so tiles reload. ONLY_TARGET frees the layers named in the "|"
	 * list, split with "\\|" because | is a regex operator. TILE_MODE_ALL removes every tile and
	 * resets the animation count. Queued pin and popup textures are deleted on every frame.
	 */
	private void checkAndClearCache(int currentZoomLevel) {

		if (clearMapCache == CLEAR_TEXTURE_MODE_ALL || clearMapCache == CLEAR_TILE_MODE_ALL || clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) {
			synchronized (tileDict) {
				int count = 0;
				String tmpTargetLayerIDToRemove[] = {};
				if (targetLayerIDToRemove != null)
					tmpTargetLayerIDToRemove = targetLayerIDToRemove.split("\\|");

				for (final int zoomLevel : tileDict.keySet()) {
					for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
						if (clearMapCache == CLEAR_TEXTURE_MODE_ALL) {

							tileDict.get(zoomLevel).get(tileNumber).removeLayer("*");
						} else if (clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) {
							for (String layerID : tmpTargetLayerIDToRemove)
								tileDict.get(zoomLevel).get(tileNumber).removeLayer(layerID);
						} else if (clearMapCache == CLEAR_TILE_MODE_ALL) {
							tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_NOT_VISIBLE;
						}
						count++;
					}
				}

				message("Tile=" + count, MAP_MESSAGE_INDEX_ALL_TILE_COUNT);
			}

			if (clearMapCache == CLEAR_TILE_MODE_ALL) {
				removeInvisibleTile(true);
				animationCount = 0;
			}
			targetLayerIDToRemove = "";
			clearMapCache = CLEAR_TEXTURE_MODE_NONE;
		}
		for (int textName : textureToBeRemoved) {
			GLES20.glDeleteTextures(1, new int[] { textName }, 0);
		}
		textureToBeRemoved.clear();
	}

	/**
	 * A coarser tile goes when each of its four children one level finer is either absent and
	 * outside the visible grid, or present and fully covered. A finer tile goes when any ancestor
	 * down to level 1 exists and is fully covered. The labelled breaks stop each level's scan at
	 * its first hit, so at most one tile per level is removed per frame.
	 */
	private void removeCoveredTile(int currentZoomLevel) {
		// remove higher and lower resolution tile that's overlapped with latest zoom level tile
		tileDictToBeRemoveIndex = 0;
		synchronized (tileDict) {
			for (final int zoomLevel : tileDict.keySet()) {
				if (tileDict.get(zoomLevel).size() == 0)
					continue;
				if (zoomLevel != currentZoomLevel) {
					long tilesPerSide = 1 << zoomLevel;

					if (zoomLevel < currentZoomLevel) {
						coarserTiles: for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
							long tileTop = tileNumber / tilesPerSide;
							long tileLeft = tileNumber % tilesPerSide;
							boolean isAllFilled = true;
							for (long k = 0; k < 2; k++) {
								for (long m = 0; m < 2; m++) {
									// The children of row r, column c are rows 2r+k and columns
									// 2c+m, numbered at 2^(z+1) per row; tile 19 at zoom 3 (row 2,
									// column 3) has children 70, 71, 86 and 87 at zoom 4.
									long temp = (((tileTop * 2) + k) * (1 << (zoomLevel + 1))) + ((tileLeft * 2) + m);
									Tile tileObj = tileDict.get(zoomLevel + 1).get(temp);
									if ((tileObj == null && isLongArray2contains(tileLocation, temp)) || (tileObj != null && !tileObj.isFullyCovered())) {
										isAllFilled = false;
										break;
									}
								}
								if (!isAllFilled)
									break;
							}

							if (isAllFilled) {

								tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = zoomLevel;
								tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileNumber;
								tileDictToBeRemoveIndex++;
								break coarserTiles;
							}
						}
					} else if (zoomLevel > currentZoomLevel) {

						finerTiles: for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
							for (int k = zoomLevel - 1; k >= MIN_ZOOM_LEVEL; k--) {
								long tileTop = (int) (tileNumber / tilesPerSide);
								long tileLeft = tileNumber % tilesPerSide;
								// The ancestor at level k has the row and column divided by
								// 2^(z−k); tile 333 at zoom 5 (row 10, column 13) has ancestor 2·8
								// + 3 = 19 at zoom 3.
								Tile tileObj = tileDict.get(k).get((((tileTop / (1 << (zoomLevel - k))) * (1 << k)) + (tileLeft / (1 << (zoomLevel - k)))));

								if (tileObj != null && tileObj.isFullyCovered()) {
									tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = zoomLevel;
									tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileNumber;
									tileDictToBeRemoveIndex++;
									break finerTiles;
								}
							}
						}
					}
				}
			}
			for (int i = 0; i < tileDictToBeRemoveIndex; i++) {
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).get(tileDictToBeRemoveTileNumber[i]).removeLayer("*");
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);
			}
			tileDictToBeRemoveIndex = 0;
		}
	}

	/**
	 * Same covering rule as removeCoveredTile, but for tag tiles; a tag tile counts as finished
	 * once its TagLoader status is 3 or more, and removed tiles take their pins off the map.
	 * Returns at once while zooming.
	 */
	private void removeCoveredTileTag(int currentZoomLevel) {
		if (isZooming)
			return;
		synchronized (tileTagDict) {
			for (final Integer zoomLevel : tileTagDict.keySet()) {
				if (tileTagDict.get(zoomLevel).size() == 0)
					continue;
				if (zoomLevel != currentZoomLevel) {
					long tilesPerSide = 1 << zoomLevel;

					if (zoomLevel < currentZoomLevel) {
						coarserTiles: for (final long tileNumber : tileTagDict.get(zoomLevel).keySet()) {
							long tileTop = tileNumber / tilesPerSide;
							long tileLeft = tileNumber % tilesPerSide;
							boolean isAllFilled = true;
							for (long k = 0; k < 2; k++) {
								for (long m = 0; m < 2; m++) {
									boolean finishMapTile = false;
									long temp = (((tileTop * 2) + k) * (1 << (zoomLevel + 1))) + ((tileLeft * 2) + m);
									TileTag tileObj = tileTagDict.get(zoomLevel + 1).get(temp);

									if (tileObj != null)
										finishMapTile = tileObj.tagLoader != null && tileObj.tagLoader.status >= 3;

									if ((tileObj == null && isLongArray2contains(tileLocation, temp)) || (tileObj != null && !finishMapTile)) {
										isAllFilled = false;
										break;
									}
								}
								if (!isAllFilled)
									break;
							}

							if (isAllFilled) {
								tileTagDictToBeRemoveZoomLevel[tileTagDictToBeRemoveIndex] = zoomLevel;
								tileTagDictToBeRemoveTileNumber[tileTagDictToBeRemoveIndex] = tileNumber;
								tileTagDictToBeRemoveIndex++;

								break coarserTiles;
							}
						}
					} else if (zoomLevel > currentZoomLevel) {

						finerTiles: for (final long tileNumber : tileTagDict.get(zoomLevel).keySet()) {
							for (int k = zoomLevel - 1; k >= MIN_ZOOM_LEVEL; k--) {
								long tileTop = (int) (tileNumber / tilesPerSide);
								long tileLeft = tileNumber % tilesPerSide;
								boolean finishMapTile = false;

								if (tileTagDict.get(k) != null) {
									TileTag tileObj = tileTagDict.get(k).get((((tileTop / (1 << (zoomLevel - k))) * (1 << k)) + (tileLeft / (1 << (zoomLevel - k)))));
									if (tileObj != null)
										finishMapTile = tileObj.tagLoader != null && tileObj.tagLoader.status >= 3;

									if (tileObj != null && finishMapTile) {
										tileTagDictToBeRemoveZoomLevel[tileTagDictToBeRemoveIndex] = zoomLevel;
										tileTagDictToBeRemoveTileNumber[tileTagDictToBeRemoveIndex] = tileNumber;
										tileTagDictToBeRemoveIndex++;

										break finerTiles;
									}
								}
							}
						}
					}

					for (int i = 0; i < tileTagDictToBeRemoveIndex; i++) {
						tileTagDict.get(tileTagDictToBeRemoveZoomLevel[i]).get(tileTagDictToBeRemoveTileNumber[i]).clear("*");
						tileTagDict.get(tileTagDictToBeRemoveZoomLevel[i]).remove(tileTagDictToBeRemoveTileNumber[i]);
					}
					tileTagDictToBeRemoveIndex = 0;
				}
			}
		}
	}

	public void clearMapCache(short mode) {
		clearMapCache(mode, null);
	}

	/**
	 * Only records the request; the GL thread applies it in checkAndClearCache.
	 * requestContinuously(true) asks for frames now and again after 1, 2 and 4 s. A null
	 * targetLayerID leaves the target list empty.
	 */
	public void clearMapCache(short mode, String targetLayerID) {
		targetLayerIDToRemove = targetLayerID;
		clearMapCache = mode;
		requestContinuously(true);
	}

	public void clearCache(boolean executeInBackground) {
		clearCache(executeInBackground, null);
	}

	/**
	 * Deletes the on-disk tile cache, either all of it or one layer's folders, then recreates the
	 * cache directory and reports the elapsed milliseconds to cacheListener. With
	 * executeInBackground, both the work and the callback run on a new thread.
	 */
	public void clearCache(boolean executeInBackground, final String specificLayerName) {
		if (executeInBackground == false) {
			Long startTime = System.currentTimeMillis();
			if (specificLayerName != null) {
				for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
					clearCacheForSpecificLayer(specificLayerName);
				}
			} else {

				deleteRecursive(cacheDir);
			}
			Long stopTime = System.currentTimeMillis();
			if (cacheListener != null)
				cacheListener.onFinishClearCache(stopTime - startTime);
			initCacheFile();
		} else {
			Thread clearCacheTask = new Thread() {
				@Override
				public void run() {
					Long startTime = System.currentTimeMillis();
					if (specificLayerName != null) {
						clearCacheForSpecificLayer(specificLayerName);
					} else {
						deleteRecursive(cacheDir);

					}
					Long stopTime = System.currentTimeMillis();
					if (cacheListener != null)
						cacheListener.onFinishClearCache(stopTime - startTime);
					initCacheFile();
				}

			};
			clearCacheTask.start();
		}
	}

	/**
	 * Deletes cacheDir/<zoom>/<layer> for each zoom 1..20.
	 */
	private void clearCacheForSpecificLayer(String specificLayerName) {
		for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
			File targetDir = new File(cacheDir, i + "/" + specificLayerName);
			deleteRecursive(targetDir);
		}
	}

	/**
	 * Children go first because File.delete fails on a directory that is not empty; null is
	 * ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		if (fileOrDirectory != null)
			fileOrDirectory.delete();
	}

	/**
	 * Sums the cache on a new thread and reports the byte count to cacheListener from that thread.
	 */
	public void getCacheSize() {
		Thread getCacheSizeTask = new Thread() {
			@Override
			public void run() {
				if (cacheListener != null) {
					cacheListener.onFinishCheckCacheSize(dirSize(cacheDir));
				}
			}

		};
		getCacheSizeTask.start();

	}

    // Total size in bytes of all files below the given directory
    private static long dirSize(File dir) {
        // Recursive sum of file lengths; a missing directory counts as 0.
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            for (File f : fileList) {
                if (f.isDirectory()) {
                    result += dirSize(f);
                } else {
                    result += f.length();
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * The array is stored, not copied, so later changes to it show on the next frame.
     */
    public void setCrossSignColor(float[] color) {
        crossSign.setColor(color);
    }

    /**
     * Rebuilds the geometry when the view size is known and the width changed, or when forced; &&
     * binds tighter than ||, so forceRerender alone is enough. The origin is the bottom-left
     * corner in centred pixel coordinates. mapMinX already subtracts screenOffsetX, so adding it
     * back gives the view's left edge: −540 + 10 = −530 for a 1080-px view without padding.
     */
    private void repaintScaleBar(int baseWidth, String scaleBarLabel, boolean forceRerender) {
        if (mapMinX != 0 && mapMinY != 0 && currentScaleBarWidth != baseWidth || forceRerender) {
            currentScaleBarWidth = baseWidth;
            float baseOffsetX = mapMinX + screenOffsetX;
            float baseOffsetY = -mapMinY + screenOffsetY;
            float baseMarginLeft = 10.0f;
            float baseMarginRight = 10.0f;
            float baseOriginX = baseOffsetX + baseMarginLeft + scaleBarPaddingX;
            float baseOriginY = baseOffsetY + baseMarginRight + scaleBarPaddingY;
            float barWidth = scaleBarLineWidth * density;
            float barTallHeight = 12.0f * density;
            float barShortHeight = 7.0f * density;
            // Six ticks are spaced (baseWidth − barWidth)/5 apart, so the last tick's right edge
            // meets the end of the base line; baseWidth 130 and barWidth 2 give a spacing of 25.6.
            float barSpace = (baseWidth - barWidth) / 5.0f;

            // Horizontal base line of the scale bar
            float[] scaleBarVertexBase = {
                    baseOriginX, baseOriginY + barWidth, 0.0f,
                    baseOriginX, baseOriginY + 0.0f, 0.0f,
                    baseOriginX + baseWidth, baseOriginY + 0.0f, 0.0f,
                    baseOriginX + baseWidth, baseOriginY + barWidth, 0.0f };

            // Vertical ticks; the first and last ones are taller
            float[][] scaleBarVertexBar = new float[6][];
            for (int i = 0; i < scaleBarVertexBar.length; i++) {
                float barHeight = barShortHeight;
                if (i == 0 || i == 5) {
                    barHeight = barTallHeight;
                }
                scaleBarVertexBar[i] = new float[] {
                        baseOriginX + i * barSpace, baseOriginY + barWidth + barHeight, 0.0f,
                        baseOriginX + i * barSpace, baseOriginY + barWidth + 0.0f, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth + 0.0f, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth + barHeight, 0.0f };
            }

            FloatBuffer[] scaleBarVertexBuffer = new FloatBuffer[1 + scaleBarVertexBar.length];
            scaleBarVertexBuffer[0] = ByteBuffer.allocateDirect(scaleBarVertexBase.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertexBase);
            scaleBarVertexBuffer[0].position(0);
            for (int i = 0; i < scaleBarVertexBar.length; i++) {
                scaleBarVertexBuffer[i + 1] = ByteBuffer.allocateDirect(scaleBarVertexBar[i].length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertexBar[i]);
                scaleBarVertexBuffer[i + 1].position(0);
            }

            if (scaleBar == null) {
                scaleBar = new FixObject(scaleBarVertexBuffer, null);
                scaleBar.setColor(targetScaleBarColor.clone());
            } else {
                scaleBar.setElementList(scaleBarVertexBuffer);
            }

            // The label quad is 256×64, centred over the bar and resting on top of the tall ticks;
            // its corners follow the shared quad order.
            int scaleLabelWidth = 256;
            int scaleLabelHeight = 64;
            float[] scaleLabelLocation = {
                    baseOriginX + baseWidth / 2 - scaleLabelWidth / 2,
                    baseOriginY + barTallHeight + scaleLabelHeight, 0.0f,
                    baseOriginX + baseWidth / 2 - scaleLabelWidth / 2, baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + baseWidth / 2 + scaleLabelWidth / 2, baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + baseWidth / 2 + scaleLabelWidth / 2,
                    baseOriginY + barTallHeight + scaleLabelHeight, 0.0f };
            // Only records the text; drawScale turns it into a texture on the GL thread.
            newScaleLabel = scaleBarLabel;
            if (scaleLabel == null) {
                scaleLabel = new FixImageObject(0, scaleLabelLocation);
                scaleLabel.setColor(targetScaleBarColor.clone());
            } else {
                scaleLabel.setLocation(scaleLabelLocation);
            }

            // A fade-in that setDrawScaleBar requested before the objects existed starts here,
            // once.
            if (doFadeInWhenCreateScaleBar) {
                scaleBar.fadeIn(null, fadeStepWhenCreateScaleBar);
                scaleLabel.fadeIn(null, fadeStepWhenCreateScaleBar);
                doFadeInWhenCreateScaleBar = false;
            }
        }
    }

    /**
     * Runs on the GL thread from drawScale and does nothing when the text is unchanged. The text
     * is painted centred at baseline 55 in a transparent 256×64 bitmap, in the target RGB at full
     * alpha and at scaleBarTextSize·density px, then uploaded. The previous label texture is
     * deleted only after the new one is in place. Throws when GL cannot generate a texture name.
     */
    private void changeScaleBarLabel(String label) {
        if (currentScaleLabel != null && currentScaleLabel.equals(label)) {
            return;
        }
        currentScaleLabel = label;
        int scaleLabelWidth = 256;
        int scaleLabelHeight = 64;
        Bitmap bitmap = Bitmap.createBitmap(scaleLabelWidth, scaleLabelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, (int) (targetScaleBarColor[0] * 255.0f), (int) (targetScaleBarColor[1] * 255.0f),
                (int) (targetScaleBarColor[2] * 255.0f));
        textPaint.setTextSize(scaleBarTextSize * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(scaleBarTextBold);
        canvas.drawText(label, scaleLabelWidth / 2, 55.0f, textPaint);

        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            try {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
                // Release the previous label texture
                if (GLES20.glIsTexture(scaleLabelTextureName)) {
                    GLES20.glDeleteTextures(1, new int[] { scaleLabelTextureName }, 0);
                }
                scaleLabelTextureName = textureHandle[0];
                if (scaleBar != null) {
                    scaleLabel.setTextureName(scaleLabelTextureName);
                }
            } catch (Exception e) {
                LDLog.log(Log.INFO, getClass().getSimpleName(),
                        "Error while loading new texture into GL memory: " + e.getMessage());
            }
            return;
        }
        throw new RuntimeException("Error generating new texture.");
    }

    /**
     * pxm is pixels per metre at the camera's latitude: the world width at this scale divided by
     * 360 and by the metres in one degree of longitude. The bar uses the step m of the first
     * threshold pxm exceeds and is pxm·m·density px wide. At zoom 10 on the equator,
     * 268,435,456/1024/360/111,319 ≈ 0.00654, so m is 10,000, the label reads "10 km" and the bar
     * is 130 px at density 2. Above 100 px/m only the label changes; if pxm is below every
     * threshold, m stays 8E06.
     */
    public void calculateScaleBarDimension(boolean forceRerender) {
        double cy = ((double) yTranslate + MAP_OFFSET_Y) / (maxTileResolution * TILE_RESOLUTION);
        double lat = locationYToLat(cy);
        // Pixels per metre at the current latitude
        double pxm = tileMaxPixelLength * scale / 360.0f / longitudeLength(lat);
        double m = 8E06;
        if (pxm > 100.0) {
            newScaleLabel = "unscale";
            return;
        }
        if (pxm > 25.0) {
            m = 1.0;
        } else if (pxm > 5.0) {
            m = 10.0;
        } else if (pxm > 2.5) {
            m = 50.0;
        } else if (pxm > 0.5) {
            m = 100.0;
        } else if (pxm > 0.25) {
            m = 500.0;
        } else if (pxm > 0.05) {
            m = 1000.0;
        } else if (pxm > 0.025) {
            m = 5000.0;
        } else if (pxm > 0.005) {
            m = 10000.0;
        } else if (pxm > 0.0025) {
            m = 50000.0;
        } else if (pxm > 0.0005) {
            m = 100000.0;
        } else if (pxm > 0.00025) {
            m = 500000.0;
        } else if (pxm > 0.000125) {
            m = 1E06;
        } else if (pxm > 6.25e-05) {
            m = 2E06;
        } else if (pxm > 3.125e-05) {
            m = 4E06;
        }
        repaintScaleBar((int) (pxm * m * density), m < 1000.0 ? (int) m + " m" : (int) (m / 1000.0) + " km",
                forceRerender);
    }

    public float getScaleBarPaddingY() {
        return scaleBarPaddingY;
    }

    /**
     * Forces a geometry rebuild so the new padding shows.
     */
    public void setScaleBarPaddingY(float scaleBarPaddingY) {
        this.scaleBarPaddingY = scaleBarPaddingY;
        calculateScaleBarDimension(true);
        requestRender("setScaleBarPaddingY");
    }

    public float getScaleBarPaddingX() {
        return scaleBarPaddingX;
    }

    public void setScaleBarPaddingX(float scaleBarPaddingX) {
        this.scaleBarPaddingX = scaleBarPaddingX;
        calculateScaleBarDimension(true);
        requestRender("setScaleBarPaddingX");
    }

    /**
     * Splits an ARGB int into {r, g, b, a} in 0..1; 0x80FF0000 gives {1, 0, 0, 0.502}. Masking
     * with 0xff keeps the sign of a negative int out of the channels.
     */
    public void setScaleBarColor(int color) {
        setScaleBarColor(new float[] { (color >> 16 & 0xff) / 255.0f, (color >> 8 & 0xff) / 255.0f,
                (color & 0xff) / 255.0f, (color >> 24 & 0xff) / 255.0f });
    }

    /**
     * The colour always becomes the target; the live bar and label are recoloured and rebuilt only
     * when the bar already exists.
     */
    public void setScaleBarColor(float[] color) {
        targetScaleBarColor = color.clone();
        if (scaleBar != null) {
            scaleBar.setColor(color.clone());
            scaleLabel.setColor(color.clone());
            calculateScaleBarDimension(true);
            requestRender("setScaleBarColor");
        }
    }

    /**
     * Returns the bar's live colour array, or null before the bar exists.
     */
    public float[] getScaleBarColor() {
        if (scaleBar == null) {
            LDLog.log(Log.INFO, "scale bar", "No scale bar is created yet, show scale bar first.");
            return null;
        }
        return scaleBar.getColor();
    }

    public float getScaleBarLineWidth() {
        return scaleBarLineWidth;
    }

    /**
     * Takes effect the next time repaintScaleBar rebuilds the bar.
     */
    public void setScaleBarLineWidth(float scaleBarLineWidth) {
        this.scaleBarLineWidth = scaleBarLineWidth;
    }

    public boolean isScaleBarTextBold() {
        return scaleBarTextBold;
    }

    /**
     * Used only when changeScaleBarLabel paints new text.
     */
    public void setScaleBarTextBold(boolean scaleBarTextBold) {
        this.scaleBarTextBold = scaleBarTextBold;
    }

    public int getScaleBarTextSize() {
        return scaleBarTextSize;
    }

    public void setScaleBarTextSize(int scaleBarTextSize) {
        this.scaleBarTextSize = scaleBarTextSize;
    }

    /**
     * The touch goes first to the open popup, then to pins, then to lines, each only while
     * visible; the first one that reports handling it ends the chain. Otherwise the map listener
     * gets the touch's longitude and latitude.
     */
    protected void clickOnMap(MotionEvent e) {
        PointF touchCxy = translateToCxy(getTouchTranslate(
                new PointF(e.getX(), e.getY())));
        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);

        if (getPinVisibility()) {
            if (checkPopupClick(e)) {
                return;
            }
            if (clickPin(e)) {
                return;
            }
        }

        if (getLineVisibility()) {
            if (clickLine(e)) {
                return;
            }
        }

        //Other events
        if (clickListener != null)
            clickListener.onClick(new MapLocation(lon, lat), CLICK_ON_MAP);
    }

    /**
     * The pin's box turned with the map, {width, height}: width w and height h at rotate r give
     * w·|cos r| + h·|sin r| across and w·|sin r| + h·|cos r| down. At rotate 0 it is the plain box.
     */
    private float[] rotatedPinSize(MapPin mp) {
        double cos = Math.abs(Math.cos(Math.toRadians(rotate)));
        double sin = Math.abs(Math.sin(Math.toRadians(rotate)));
        return new float[] { (float) (mp.halfWidth * 2 * cos + mp.halfHeight * 2 * sin),
                (float) (mp.halfWidth * 2 * sin + mp.halfHeight * 2 * cos) };
    }

    private boolean clickPin(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            pinList.clear();
            synchronized (pinDict) {
                for (MapPin mp : pinDict) {
                    if (mp.pin.getMinZoom() <= zoomLevel && mp.pin.getMaxZoom() >= zoomLevel) {
                        int xPinPx = mapWidth / 2
                                + (int) distanceInTranslateToPx(xTranslate, mp.tx);
                        int yPinPx = mapHeight / 2
                                + (int) distanceInTranslateToPx(mp.ty, yTranslate);
                        float minPinX, maxPinX, minPinY, maxPinY;
                        // Under rotation the hit box grows to the rotated pin's bounding box.
                        if (rotate != 0) {
                            float[] size = rotatedPinSize(mp);
                            float newW = size[0], newH = size[1];
                            minPinX = xPinPx - newW / 2 - mp.pin.offset.x
                                    * mp.pin.realWidth;
                            maxPinX = minPinX + newW;
                            minPinY = yPinPx - newH / 2 + mp.pin.offset.y
                                    * mp.pin.realHeight;
                            maxPinY = minPinY + newH;
                        } else {
                            minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x
                                    * mp.pin.realWidth;
                            maxPinX = minPinX + mp.halfWidth * 2;
                            minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y
                                    * mp.pin.realHeight;
                            maxPinY = minPinY + mp.halfHeight * 2;
                        }
                        if (e.getX() + TOUCHPADDING_AREA > minPinX
                                && e.getX() - TOUCHPADDING_AREA < maxPinX
                                && e.getY() + TOUCHPADDING_AREA > minPinY
                                && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            pinList.add(mp);
                        }
                    }
                }
            }
            if (pinList.size() != 0) {
                for (int i = 0; i < pinList.size(); i++) {
                    for (int j = i + 1; j < pinList.size(); j++) {
                        if (pinList.get(i).pin.getWeight() > pinList.get(j).pin
                                .getWeight()) {
                            MapPin tmpMp = pinList.get(i);
                            pinList.add(i, pinList.get(j));
                            pinList.remove(i + 1);
                            pinList.add(j, tmpMp);
                            pinList.remove(j + 1);
                        }
                    }
                }

                List<MapPin> targetPins = new ArrayList<>();
                for (MapPin mp : pinList) {
                    if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
                        targetPins.add(mp);
                    }
                }
                if (targetPins.size() == 0) {
                    return false;
                }
                MapPin bestPin = targetPins.get(0);
                targetPins.remove(bestPin);
                Pin[] otherPins = new Pin[targetPins.size()];
                for (int i = 0; i < otherPins.length; i++) {
                    otherPins[i] = targetPins.get(i).pin;
                }
                if (bestPin.pin.click(bestPin.pin, otherPins) == false) {
                    if (bestPin.pin.getPopup() != null) {
                        bestPin.togglePopup();
                        return true;
                    }
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean clickLine(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            List<Line> lineList = new ArrayList<Line>();
            synchronized (lineDict) {
                for (Line l : lineDict) {
                    for (MapLocation ml : l.getLocations()) {
                        PointF locationInTranslate = mapLocationToTranslate(ml);
                        int xPinPx = mapWidth / 2
                                + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
                        int yPinPx = mapHeight / 2
                                + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);
                        float minPinX, maxPinX, minPinY, maxPinY;
                        minPinX = xPinPx - 50;
                        maxPinX = minPinX + 100;
                        minPinY = yPinPx - 50;
                        maxPinY = minPinY + 100;
                        if (e.getX() + TOUCHPADDING_AREA > minPinX
                                && e.getX() - TOUCHPADDING_AREA < maxPinX
                                && e.getY() + TOUCHPADDING_AREA > minPinY
                                && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            lineList.add(l);
                            break;
                        }
                    }
                }
            }
            if (lineList.size() != 0) {
                for (int i = 0; i < lineList.size(); i++) {
                    for (int j = i + 1; j < lineList.size(); j++) {
                        if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
                            Line tmpLine = lineList.get(i);
                            lineList.add(i, lineList.get(j));
                            lineList.remove(i + 1);
                            lineList.add(j, tmpLine);
                            lineList.remove(j + 1);
                        }
                    }
                }

                List<Line> targetLines = new ArrayList<Line>();
                for (Line l : lineList) {
                    if (l.getListener() != null) {
                        targetLines.add(l);
                    }
                }
                if (targetLines.size() == 0) {
                    return false;
                }
                Line bestLine = targetLines.get(0);
                targetLines.remove(bestLine);
                Line[] otherLines = new Line[targetLines.size()];
                for (int i = 0; i < otherLines.length; i++) {
                    otherLines[i] = targetLines.get(i);
                }

                return bestLine.getListener().onLineClick(bestLine,
                        otherLines);

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected void longClickOnMap(MotionEvent e) {
        PointF touchCxy = translateToCxy(getTouchTranslate(
                new PointF(e.getX(), e.getY())));
        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);

        if (getPinVisibility()) {
            if (longClickPin(e)) {
                return;
            }
        }

        if (getLineVisibility()) {
            if (longClickLine(e))
                return;
        }

        //Other events
        long tileNumber = locationToTileNumber(touchCxy.x, touchCxy.y, zoomLevel);
        if (clickListener != null) {
            Bundle data = new Bundle();
            data.putDouble(LONGCLICK_BUNDLE_LON, lon);
            data.putDouble(LONGCLICK_BUNDLE_LAT, lat);
            data.putLong(LONGCLICK_BUNDLE_TILENUMBER, tileNumber);
            data.putInt(LONGCLICK_BUNDLE_ZOOMLEVEL, zoomLevel);
            clickListener.onLongClick(data);
        } else {
            try {
                Toast.makeText(context, "SDK " + SDK_VERSION, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {

            }
        }
    }

    private boolean longClickPin(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            List<MapPin> pinList = new ArrayList<MapPin>();
            synchronized (pinDict) {
                for (MapPin mp : pinDict) {
                    // As in clickPin: only pins visible at the current zoom, with the box of the
                    // rotated pin, which is the plain box at rotate 0.
                    if (mp.pin.getMinZoom() > zoomLevel || mp.pin.getMaxZoom() < zoomLevel)
                        continue;
                    int xPinPx = mapWidth / 2
                            + (int) distanceInTranslateToPx(xTranslate, mp.tx);
                    int yPinPx = mapHeight / 2
                            + (int) distanceInTranslateToPx(mp.ty, yTranslate);
                    float[] size = rotatedPinSize(mp);
                    float newW = size[0], newH = size[1];
                    float minPinX, maxPinX, minPinY, maxPinY;
                    minPinX = xPinPx - newW / 2
                            - mp.pin.offset.x * mp.pin.realWidth;
                    maxPinX = minPinX + newW;
                    minPinY = yPinPx - newH / 2 + mp.pin.offset.y
                            * mp.pin.realHeight;
                    maxPinY = minPinY + newH;
                    if (e.getX() + TOUCHPADDING_AREA > minPinX
                            && e.getX() - TOUCHPADDING_AREA < maxPinX
                            && e.getY() + TOUCHPADDING_AREA > minPinY
                            && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                        pinList.add(mp);
                    }
                }
            }
            if (pinList.size() != 0) {
                for (int i = 0; i < pinList.size(); i++) {
                    for (int j = i + 1; j < pinList.size(); j++) {
                        if (pinList.get(i).pin.getWeight() > pinList.get(j).pin
                                .getWeight()) {
                            MapPin tmpMp = pinList.get(i);
                            pinList.add(i, pinList.get(j));
                            pinList.remove(i + 1);
                            pinList.add(j, tmpMp);
                            pinList.remove(j + 1);
                        }
                    }
                }

                List<MapPin> targetPins = new ArrayList<>();
                for (MapPin mp : pinList) {
                    if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
                        targetPins.add(mp);
                    }
                }
                if (targetPins.size() == 0) {
                    return false;
                }
                MapPin bestPin = targetPins.get(0);
                targetPins.remove(bestPin);
                Pin[] otherPins = new Pin[targetPins.size()];
                for (int i = 0; i < otherPins.length; i++) {
                    otherPins[i] = targetPins.get(i).pin;
                }

                return bestPin.pin.longClick(bestPin.pin,
                        otherPins);

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only a line's vertices are hit-tested, not the segments between them. Each vertex gets a 100
     * px box centred on it, widened by TOUCHPADDING_AREA on every side. Returns false for
     * multi-touch or when no hit line has a listener.
     */
    private boolean longClickLine(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            List<Line> lineList = new ArrayList<>();
            synchronized (lineDict) {
                for (Line l : this.lineDict) {
                    for (MapLocation ml : l.getLocations()) {
                        PointF locationInTranslate = mapLocationToTranslate(ml);
                        int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, locationInTranslate.x);
                        int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, this.yTranslate);
                        float minPinX = xPinPx - 50;
                        float maxPinX = minPinX + 100.0F;
                        float minPinY = yPinPx - 50;
                        float maxPinY = minPinY + 100.0F;
                        if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            lineList.add(l);
                            break;
                        }
                    }
                }
            }

            if (lineList.size() != 0) {
                for (int i = 0; i < lineList.size(); i++)
                    for (int j = i + 1; j < lineList.size(); j++)
                        if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
                            Line tmpLine = lineList.get(i);
                            lineList.add(i, lineList.get(j));
                            lineList.remove(i + 1);
                            lineList.add(j, tmpLine);
                            lineList.remove(j + 1);
                        }

                List<Line> targetLines = new ArrayList<>();
                for (Line l : lineList) {
                    if (l.getListener() != null) {
                        targetLines.add(l);
                    }
                }

                if (targetLines.size() == 0) return false;
                Line bestLine = targetLines.get(0);
                targetLines.remove(bestLine);
                Line[] otherLines = new Line[targetLines.size()];
                for (int i = 0; i < otherLines.length; i++) {
                    otherLines[i] = targetLines.get(i);
                }

                return bestLine.getListener().onLineLongClick(bestLine, otherLines);
            }
        }
        return false;
    }

    protected boolean doubleClickMap(MotionEvent e) {
        PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));
        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);
        if (getPinVisibility()) {
            if (doubleClickPin(e)) return true;
        }
        if (getLineVisibility()) {
            if (doubleClickLine(e)) return true;
        }

        if (clickListener != null) {
            clickListener.onDoubleClick(new MapLocation(lon, lat), DOUBLE_CLICK_ON_MAP);
        }

        return false;
    }

    private boolean doubleClickPin(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            pinList.clear();
            synchronized (pinDict) {
                for (MapPin mp : pinDict) {
                    if (mp.pin.getMinZoom() > zoomLevel || mp.pin.getMaxZoom() < zoomLevel)
                        continue;
                    int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, mp.tx);
                    int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(mp.ty, this.yTranslate);
                    float[] size = rotatedPinSize(mp);
                    float newW = size[0], newH = size[1];
                    // The box spans the rotated pin's size around the pin pixel, shifted left by
                    // offset.x * realWidth and down by offset.y * realHeight.
                    float minPinX = xPinPx - newW / 2 - mp.pin.offset.x * mp.pin.realWidth;
                    float maxPinX = minPinX + newW;
                    float minPinY = yPinPx - newH / 2 + mp.pin.offset.y * mp.pin.realHeight;
                    float maxPinY = minPinY + newH;
                    if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                        pinList.add(mp);
                    }
                }
            }

            if (pinList.size() != 0) {
                for (int i = 0; i < pinList.size(); i++)
                    for (int j = i + 1; j < pinList.size(); j++)
                        if (pinList.get(i).pin.getWeight() > pinList.get(j).pin.getWeight()) {
                            MapPin tmpMp = pinList.get(i);
                            pinList.add(i, pinList.get(j));
                            pinList.remove(i + 1);
                            pinList.add(j, tmpMp);
                            pinList.remove(j + 1);
                        }

                targetPins.clear();
                for (MapPin mp : pinList) {
                    if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
                        targetPins.add(mp);
                    }
                }

                if (targetPins.size() == 0) return false;
                MapPin bestPin = targetPins.get(0);
                targetPins.remove(bestPin);
                Pin[] otherPins = new Pin[targetPins.size()];
                for (int i = 0; i < otherPins.length; i++) {
                    otherPins[i] = targetPins.get(i).pin;
                }
                if (!bestPin.pin.doubleClick(bestPin.pin, otherPins)) {
                    if (bestPin.pin.getPopup() != null) {
                        bestPin.togglePopup();
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean doubleClickLine(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            List<Line> lineList = new ArrayList<>();
            synchronized (lineDict) {
                for (Line l : this.lineDict) {
                    for (MapLocation ml : l.getLocations()) {
                        PointF locationInTranslate = mapLocationToTranslate(ml);
                        int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, locationInTranslate.x);
                        int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, this.yTranslate);
                        float minPinX = xPinPx - 50;
                        float maxPinX = minPinX + 100.0F;
                        float minPinY = yPinPx - 50;
                        float maxPinY = minPinY + 100.0F;
                        if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            lineList.add(l);
                            break;
                        }
                    }
                }
            }

            if (lineList.size() != 0) {
                for (int i = 0; i < lineList.size(); i++)
                    for (int j = i + 1; j < lineList.size(); j++)
                        if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
                            Line tmpLine = lineList.get(i);
                            lineList.add(i, lineList.get(j));
                            lineList.remove(i + 1);
                            lineList.add(j, tmpLine);
                            lineList.remove(j + 1);
                        }

                List<Line> targetLines = new ArrayList<>();
                for (Line l : lineList) {
                    if (l.getListener() != null) {
                        targetLines.add(l);
                    }
                }

                if (targetLines.size() == 0) return false;
                Line bestLine = targetLines.get(0);
                targetLines.remove(bestLine);
                Line[] otherLines = new Line[targetLines.size()];
                for (int i = 0; i < otherLines.length; i++) {
                    otherLines[i] = targetLines.get(i);
                }

                return bestLine.getListener().onLineDoubleClick(bestLine, otherLines);
            }
        }
        return false;
    }

    private boolean checkPopupClick(MotionEvent e) {
        if (openedPopupPin != null && openedPopupPin.showPopup) {
            if (e.getPointerCount() == 1) {
                int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, this.openedPopupPin.tx);
                int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(this.openedPopupPin.ty, this.yTranslate);
                // The popup box is popupWidth wide around the pin's shifted x, and popupHeight
                // tall, ending 90 px above the pin's shifted y unless the style is 2, as drawn.
                float minPinX = xPinPx - (this.openedPopupPin.popupWidth / 2) - this.openedPopupPin.pin.offset.x * this.openedPopupPin.pin.realWidth;
                float maxPinX = minPinX + this.openedPopupPin.popupWidth;
                float minPinY = yPinPx - this.openedPopupPin.popupHeight + this.openedPopupPin.pin.offset.y * this.openedPopupPin.pin.realHeight - (this.openedPopupPin.pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_BITMAP ? 0 : 90.0F);
                float maxPinY = minPinY + this.openedPopupPin.popupHeight;

                if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                    if (this.openedPopupPin.pin.getPopup().getListener() != null) {
                        return this.openedPopupPin.pin.getPopup().getListener().onPopupClick(this.openedPopupPin.pin.getPopup(), this.openedPopupPin.pin);
                    }
                }
            }
            LDLog.log(Log.DEBUG, "click", this.openedPopupPin.toString());
        }
        return false;
    }

    private float distanceInTranslateToPx(float translate1, float translate2) {
        return (translate1 - translate2) * this.scale;
    }

    private PointF getTouchTranslate(PointF touchPoint) {
        LDLog.log(Log.VERBOSE, "map touch", this.mapWidth + ":" + this.mapHeight);
        return new PointF(this.xTranslate - (touchPoint.x - this.mapWidth / 2f) / this.scale, this.yTranslate + (touchPoint.y - this.mapHeight / 2f) / this.scale);
    }

    private PointF translateToCxy(PointF translate) {
        float touchCX = -(translate.x - MAP_OFFSET_X) / (maxTileResolution * TILE_RESOLUTION);
        float touchCY = (translate.y + MAP_OFFSET_Y) / (maxTileResolution * TILE_RESOLUTION);
        return new PointF(touchCX, touchCY);
    }

    public static PointF mapLocationToTranslate(MapLocation location) {

        return new PointF((float) -((lonToLocationX(location.lon) * (1024 * 1024)) * TILE_RESOLUTION - MAP_OFFSET_X), (float) ((latToLocationY(location.lat) * (1024 * 1024)) * TILE_RESOLUTION - MAP_OFFSET_Y));
    }

    public static long locationToTileNumber(MapLocation location, int zoomLevel) {
        return (long) (latToLocationY(location.lat) * (1 << zoomLevel)) * (1 << zoomLevel) + (long) (lonToLocationX(location.lon) * (1 << zoomLevel));
    }

    public static long locationToTileNumber(double cx, double cy, int zoomLevel) {
        return (long) (cy * (1 << zoomLevel)) * (1 << zoomLevel) + (long) (cx * (1 << zoomLevel));
    }

    private int scaleToZoomlevel(float scale, boolean floor, boolean ceil) {
        float realZoom = (float) (MAX_ZOOM_LEVEL + Math.log(scale) / Math.log(2));
        int baseZoom = (int) Math.floor(realZoom);
        if (floor) return baseZoom;
        else if (ceil) return baseZoom + 1;
        float baseScale = 1f / (1 << (MAX_ZOOM_LEVEL - baseZoom));
        float ratioScale = scale / baseScale;
        if (ratioScale > Math.sqrt(2)) return baseZoom + 1;
        else if (ratioScale < 1f / Math.sqrt(2)) return baseZoom - 1;
        else return baseZoom;
    }

    protected void calculateOffset() {
        if (canTilt) {
            screenOffsetX = originalScreenOffsetX + TILE_RESOLUTION;
            screenOffsetY = originalScreenOffsetY + TILE_RESOLUTION;
            mapMinX = -mapWidth / 2 - screenOffsetX;
            mapMinY = mapHeight / 2 + screenOffsetY;
        } else if (!canRotateCamera && !canRotate) {
            screenOffsetX = originalScreenOffsetX;
            screenOffsetY = originalScreenOffsetY;
            mapMinX = defaultMapMinX - screenOffsetX;
            mapMinY = defaultMapMinY + screenOffsetY;

        } else {
            squareOffset = (int) Math.ceil(Math.sqrt(defaultMapMinX * defaultMapMinX + defaultMapMinY * defaultMapMinY));
            // Subtracting the negated default equals squareOffset + defaultMapMinX, the
            // half-diagonal minus half the width.
            screenOffsetX = (int) (squareOffset - -defaultMapMinX);
            screenOffsetY = (int) (squareOffset - defaultMapMinY);
            mapMinY = mapHeight / 2 + screenOffsetY;
            mapMinX = -mapWidth / 2 - screenOffsetX;
        }
    }

    // Four (x, y, z) vertices of the tile's quad in translate coordinates.
    private float[] getTilePosition(long tileNumber, int zoomLevel) {
        float[] tmpTilePosition = new float[12];
        long vertexStep = (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * TILE_RESOLUTION;

        int tilesPerSide = 1 << zoomLevel;
        // tileNumber / tilesPerSide is the row and tileNumber % tilesPerSide the column, as in
        // locationToTileNumber. Rows step downward from MAP_OFFSET_Y.
        long top = MAP_OFFSET_Y + vertexStep * (-(int) (tileNumber / tilesPerSide));
        long left = -MAP_OFFSET_X + vertexStep * (tileNumber % tilesPerSide);
        int mod;

        for (int i = 0; i < 12; i++) {
            mod = i % 3;
            int row = i / 3;
            if (mod == 2) tmpTilePosition[i] = 0;
            else if (row + mod == 2 || row + mod == 3)
                tmpTilePosition[i] = (mod == 0 ? left : top) + (mod == 0 ? vertexStep : -vertexStep);
            else tmpTilePosition[i] = (mod == 0 ? left : top);
        }
        return tmpTilePosition;
    }

    private boolean isLongArray2contains(long[][] array2, long value) {
        boolean found = false;
        for (long[] l : array2) {
            for (long j : l) {
                if (found = (j == value)) break;
            }
            if (found) return found;
        }
        return found;
    }

    protected void pan(float x, float y, boolean isUserAction) {
        if (MAP_OFFSET_X > x && -lockX < x) {
            this.xTranslate = x;
        }

        if (MAP_OFFSET_Y + y > 0 && y < lockY) {
            this.yTranslate = y;
        }
        if (statusListener != null) {
            statusListener.onMapStatusUpdated(getLocation(), zoomLevel, scale, "move location", isUserAction);
        }

        if (mlm.getStatus() == 1 && isUserAction) {
            this.cancelGetCurrentLocation();
            LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Cancel get location!");
        }
        calculateScaleBarDimension(false);
    }

    protected void scale(float newScale) {
        this.scale = newScale;

        calculateScaleBarDimension(false);
        if (statusListener != null) {
            statusListener.onScale(scale);
        }
    }

    public void rotate(float a, boolean animation) {
        if (animation) {
            if (animationRotation != null && animationRotation.getState() != Thread.State.TERMINATED) {
                animationRotation.interrupt();
            }
            animationRotation = new FlingRotation(a);
            animationRotation.start();
        } else {
            this.rotate = a;
            requestRender("map rotate");
        }
    }

    public float getRotate() {
        return rotate;
    }

    protected float getPanX() {
        return xTranslate;
    }

    protected float getPanY() {
        return yTranslate;
    }

    public double getCx() {
        return cx;
    }

    public double getCy() {
        return cy;
    }

    public float getScale() {
        return this.scale;
    }

    public boolean setZoom(int newZoomLevel) {
        return setZoom(newZoomLevel, false);
    }

    public boolean setZoom(int newZoomLevel, boolean doAnimation) {
        if (newZoomLevel <= MAX_ZOOM_LEVEL && newZoomLevel >= MIN_ZOOM_LEVEL) {
            if (doAnimation) return zoomControlListener.setZoom(newZoomLevel, zoomListener);

            if (zoomListener != null) zoomListener.preZoom(this.zoomLevel);
            this.renderModeListener.cancelUserFling();

            previousZoomLevel = zoomLevel;
            this.zoomLevel = newZoomLevel;
            this.scale = 1f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));

            this.clearTileVisibleFlag();
            this.cancelLoadTextureInvisibleTile();
            this.calculateScaleBarDimension(true);

            requestRender("map set zoom");

            if (zoomListener != null) zoomListener.postZoom(this.zoomLevel);
            if (this.statusListener != null) {
                this.statusListener.onMapStatusUpdated(this.getLocation(), this.zoomLevel, this.scale, "set zoom", false);
            }
            return true;
        }
        return false;
    }

    public boolean zoomIn() {
        return _zoomIn(true);
    }

    public boolean zoomOut() {
        return _zoomOut(true);
    }

    public boolean zoomIn(boolean doAnimation) {
        if (doAnimation) return zoomControlListener.zoomIn();
        return _zoomIn(true);
    }

    public boolean zoomOut(boolean doAnimation) {
        if (doAnimation) return zoomControlListener.zoomOut();
        return _zoomOut(true);
    }

    protected boolean _zoomIn(boolean requestRender) {
        if (this.canZoomIn()) {
            this.isZooming = true;
            this.renderModeListener.cancelUserFling();
            if (this.zoomListener != null) {
                this.zoomListener.preZoom(this.zoomLevel);
            }
            this.linkedBlockingDeque.clear();
            this.previousZoomLevel = this.zoomLevel;
            this.zoomLevel++;
            this.scale = 1f / (1 << (MAX_ZOOM_LEVEL - this.zoomLevel));
            this.cancelDownloadTag(this.zoomLevel);
            this.calculateScaleBarDimension(true);
            if (zoomListener != null) {
                this.zoomListener.postZoom(this.zoomLevel);
            }
            if (this.statusListener != null) {
                this.statusListener.onMapStatusUpdated(this.getLocation(), this.zoomLevel, this.scale, "zoom in", false);
            }

            if (requestRender) this.requestContinuously();
            return true;
        }
        return false;
    }

    protected boolean _zoomOut(boolean requestRender) {
        if (this.canZoomOut()) {
            this.isZooming = true;
            this.renderModeListener.cancelUserFling();
            if (this.zoomListener != null) {
                this.zoomListener.preZoom(this.zoomLevel);
            }
            this.linkedBlockingDeque.clear();
            this.previousZoomLevel = this.zoomLevel;
            this.zoomLevel--;
            this.scale = 1f / (1 << (MAX_ZOOM_LEVEL - this.zoomLevel));
            this.cancelDownloadTag(this.zoomLevel);
            this.calculateScaleBarDimension(true);

            if (zoomListener != null) {
                this.zoomListener.postZoom(this.zoomLevel);
            }
            if (this.statusListener != null) {
                this.statusListener.onMapStatusUpdated(this.getLocation(), this.zoomLevel, this.scale, "zoom out", false);
            }

            if (requestRender) this.requestContinuously();
            return true;
        }
        return false;
    }

    public boolean canZoomIn() {
        return this.zoomLevel < Math.min(MAX_ZOOM_LEVEL, this.userMaxZoomLevel);
    }

    public boolean canZoomOut() {
        return this.zoomLevel > Math.max(MIN_ZOOM_LEVEL, this.userMinZoomLevel);
    }

    public int getZoom() {
        return this.zoomLevel;
    }

    public IZoomListener getZoomListener() {
        return zoomListener;
    }

    public void setZoomListener(IZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    public void setMapHeight(int mapHeight) {
        this.mapHeight = mapHeight;
        defaultMapMinY = mapHeight / 2;
        calculateOffset();

        requestContinuously();
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
        defaultMapMinX = -mapWidth / 2;
        calculateOffset();

        requestContinuously();
    }

    public int setMaxZoom(int maxZoomLevel) {
        this.userMaxZoomLevel = Math.min(maxZoomLevel, MAX_ZOOM_LEVEL);
        if (this.zoomLevel > maxZoomLevel) {
            this.setZoom(maxZoomLevel);
        }
        return this.userMaxZoomLevel;
    }

    public int setMinZoom(int minZoomLevel) {
        this.userMinZoomLevel = Math.max(minZoomLevel, MIN_ZOOM_LEVEL);
        if (this.zoomLevel < minZoomLevel) {
            this.setZoom(minZoomLevel);
        }
        return this.userMinZoomLevel;
    }

    public MapLocation getLocation() {
        double worldSize = maxTileResolution * TILE_RESOLUTION;
        this.cx = (-(double) this.xTranslate + MAP_OFFSET_X) / worldSize;
        this.cy = ((double) this.yTranslate + MAP_OFFSET_Y) / worldSize;
        double lat = locationYToLat(this.cy);
        double lon = locationXToLon(this.cx);
        return new MapLocation(lon, lat);
    }

    public void cancelGetCurrentLocation() {
        mlm.cancelGetCurrentLocation(false);
    }

    public boolean getCurrentLocation() {
        return mlm.getSingleCurrentLocation();
    }

    protected void setCurrentLocationValue(MapLocation currentLocationValue, Location location) {
        if (this.locationListener != null && currentLocationValue != null) {
            this.locationListener.onGetCurrentLocation(currentLocationValue, location);
        }
    }

    public long setLocation(MapLocation location, boolean doAnimate) {
        return setLocation(location, doAnimate, true);
    }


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

		double tmpCx = -((maxTileResolution * cx * TILE_RESOLUTION) - MAP_OFFSET_X);
		double tmpCy = (maxTileResolution * cy * TILE_RESOLUTION) - MAP_OFFSET_Y;

		FlingLocation task = null;
		if (!doAnimate) {
			this.xTranslate = (float) tmpCx;
			this.yTranslate = (float) tmpCy;
			calculateScaleBarDimension(false);
			requestContinuously(false);
		} else { // do animate.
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
			if (line.getTag() != null && line.getTag().matches(regex)) {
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
		boolean removed = lineDict.remove(line);
		VALID_LINE_WEIGHT_ORDER = false;
		requestRender("map remove line");
		return removed;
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
		List<MapPin> copyOfPinDict = new ArrayList<MapPin>(pinDict);

		synchronized (tmpPinDict) {
			for (MapPin tmpMp : tmpPinDict) {
				boolean found = false;
				MapPin moveToNewList = null;
				MapLocation lTmpMp = tmpMp.pin.getLocation();
				for (MapPin mp : copyOfPinDict) {
					if (xTranslate - (mapMinX - mp.halfWidth * 2) / scale > mp.tx
							&& xTranslate + (mapMinX - mp.halfWidth * 2) / scale < mp.tx
							&& yTranslate - (mapMinY + mp.halfHeight * 2)
							/ scale < mp.ty
							&& yTranslate + (mapMinY + mp.halfHeight * 2)
							/ scale > mp.ty) {
						MapLocation lMp = mp.pin.getLocation();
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
			for (MapPin moved : newLayers) {
				if (copyOfPinDict.contains(moved)) {
					copyOfPinDict.remove(moved);
				}
			}

			// unload useless layer to support GC
			clearPin(copyOfPinDict);

			synchronized (pinDict) {
				// swap pindict and newLayer
				copyOfPinDict = pinDict;
				pinDict = newLayers;
			}
			copyOfPinDict.clear();
			copyOfPinDict = null;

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
		VALID_PIN_WEIGHT_ORDER = false; // Invalid.
		MapPin toBeRemovedMapPin = null;
		synchronized (pinDict) {
			for (MapPin mp : pinDict) {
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
		double maxLat = 999;
		double maxLon = 999;
		double minLat = -999;
		double minLon = -999;

		if (fixCenter) {
			List<IMarker> newMarkerList = new ArrayList<IMarker>(markerList);
			for (IMarker p : markerList) {
				MapLocation[] location = p.getBound();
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
				/ 2, minLat + (maxLat - minLat) / 2);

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
		float scale = Math.min(finalBoundRect / finalDistance, 1f);
		LDLog.log(Log.VERBOSE, "bound", "scale=" + scale);
		int newZoomLevel = scaleToZoomlevel(scale, true, false);
		LDLog.log(Log.VERBOSE, "bound", "new zoom level=" + newZoomLevel);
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
		return layerDict.get(0);
	}

	/**
	 * Set the base of map.
	 *
	 * @param layer
	 */
	public void setBase(Layer layer) {
		synchronized (layerDict) {
			layerDict.add(0, layer);
			if (layerDict.size() > 1) {
				layerDict.remove(1);
			}

			setMinZoom(Math.max(MIN_ZOOM_LEVEL, layer.minLevel));
			setMaxZoom(Math.min(MAX_ZOOM_LEVEL, layer.maxLevel));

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
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(),
						"Add " + layer.layerName + " to " + layer.weight + ".");
			} else {
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(),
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
		List<Layer> toBeRemoved = new ArrayList<Layer>();
		for (Layer layer : layerDict) {
			if (layer.layerName.equals(layerId) || layerId.equals("*")) {
				toBeRemoved.add(layer);
			}
		}
		if (!toBeRemoved.isEmpty()) {
			layerDict.removeAll(toBeRemoved);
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
			// One Timer holds the three repeats and is cancelled by the last.
			final Timer repeats = new Timer();
			for (int i = 0; i < 3; i++) {
				final boolean last = i == 2;
				// With delay, the request repeats after 1000 * 2^i ms: 1000, 2000 and 4000 ms.
				repeats.schedule(new TimerTask() {

					@Override
					public void run() {
						renderModeListener.setRenderModeWhenNoAnimation(
								GLSurfaceView.RENDERMODE_CONTINUOUSLY,
								"SOMEONE REQUEST", force);
						if (last) repeats.cancel();
					}
				}, (long) (1000 * (Math.pow(2, i)) + 0));
			}
		}
	}

	private void requestContinuously(boolean delay) {
		requestContinuously(delay, false);
	}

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
		compassSensor.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];
	private short sensorResultCount = 0;

	/**
	 * Event handler on sensor changed in order to change azimuth.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}

		if (accelerometerValues[2] != 0 && magneticFieldValues[0] != 0) {
			float[] R = new float[9];
			float[] I = new float[9];

			boolean success = SensorManager.getRotationMatrix(R, I,
					accelerometerValues, magneticFieldValues);
			if (success && sensorResultCount > 30) {
				sensorResultCount = 0;
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				float azimuth = orientation[0];
				float newAzimuth = (float) Math.toDegrees(azimuth);
				if (Math.abs(getRotate() - newAzimuth) > 5) {
					rotate(newAzimuth, true);
				}
			} else if (success) {
				sensorResultCount++;
			} else {
				LDLog.log(Log.INFO, "compass", "Can not computer azimut.");
			}
		} else {
			LDLog.log(Log.INFO, "compass", "Sensor is not ready yet.");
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
		FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(vertices).position(0);
		FixObject fo = new FixObject(new FloatBuffer[] { fb }, verticesCount);
		fo.setColor(new float[] { 1, 0, 0, 1 });
		fo.renderMode = renderMode;
		fixObjectList.add(fo);
	}

	public void add3DModel(float[] vertices, int verticesCount,
			float[] verticesTexture, Bitmap texture, MapLocation location) {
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
		return addTag(tagName, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL);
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
		if (tags.contains(tagName)) {
			LDLog.log(Log.INFO, "tag", "add duplicated tag: " + tagName);
			return false;
		}

		synchronized (tags) {
			LDLog.log(Log.VERBOSE, "tag", "add tag:" + tagName);
			tags.add(tagName);
			tagVisibleRange.put(tagName, new Integer[] { minZoom, maxZoom });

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
		minTagZoom = MAX_ZOOM_LEVEL;
		maxTagZoom = MIN_ZOOM_LEVEL;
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
		return new ArrayList<String>(tags);
	}

	/**
	 * Get Address from service.
	 *
	 * @param location
	 *            location to look up
	 * @param listener
	 *            - call back listener
	 */
	public void getAddress(MapLocation location, IAddressListener listener) {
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
				+ context.getResources().getDisplayMetrics().density, MAP_MESSAGE_INDEX_DENSITY);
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

	public void setLocationListener(ILocationListener locationListener) {
		this.locationListener = locationListener;
	}

	public ICacheListener getCacheListener() {
		return cacheListener;
	}

	public void setCacheListener(ICacheListener cacheListener) {
		this.cacheListener = cacheListener;
	}

	public IStatusListener getStatusListener() {
		return statusListener;
	}

	public void setStatusListener(IStatusListener sl) {
		this.statusListener = sl;
	}

	public boolean isDoTileAnimation() {
		return doTileAnimation;
	}

	public void setDoTileAnimation(boolean doTileAnimation) {
		this.doTileAnimation = doTileAnimation;
	}

	private boolean message(String message, int statusID) {
		this.mapMessage[statusID] = message;
		String ret = "";
		for (int i = 0; i < this.mapMessage.length; i++) {
			ret += this.mapMessage[i];
			if (i != this.mapMessage.length - 1) {
				ret += "\n";
			}
		}
		if (this.messageListener != null) {
			this.messageListener.onMessage(ret);
		} else {
			return false;
		}
		return true;
	}

	protected boolean isIgnoreTouch() {
		return ignoreTouch;
	}

	public short getMode() {
		return mode;
	}

	public void setMode(short mode) {
		if (mode != MODE_NORMAL)
			LDLog.log(1, "", "Set new mode " + mode);
		this.mode = mode;

		if ((mode & MODE_UPDATING_LOCATION) != 0) {
			this.mlm.getUpdateLocation();
		} else {
			this.mlm.cancelGetCurrentLocation(true);
		}

		if ((mode & MODE_COMPASS) != 0) {
			enableCompass();
		} else {
			disableCompass();
		}
	}

	public Bitmap getMapBackground() {
		return mapBackground;
	}

	public void setMapBackground(Bitmap mapBackground) {
		this.mapBackground = mapBackground;
		this.isLoadMapBackground = false;
	}

	public int getScreenOffsetX() {
		return screenOffsetX;
	}

	public void setScreenOffsetX(int screenOffsetX) {
		setScreenOffsetX(screenOffsetX, true);
	}

	private void setScreenOffsetX(int screenOffsetX, boolean updateOriginal) {
		if (updateOriginal == true) {
			this.originalScreenOffsetX = screenOffsetX;

		}
		this.screenOffsetX = screenOffsetX;
		this.mapMinX = 0 - (this.mapWidth / 2) - screenOffsetX;
		this.calculateOffset();
		this.requestContinuously();
	}

	public int getScreenOffsetY() {
		return screenOffsetY;
	}

	public void setScreenOffsetY(int screenOffsetY) {
		setScreenOffsetY(screenOffsetY, true);
	}

	public void setScreenOffsetY(int screenOffsetY, boolean updateOriginal) {
		if (updateOriginal == true) {
			this.originalScreenOffsetY = screenOffsetY;
		}
		this.screenOffsetY = screenOffsetY;
		this.mapMinY = (mapHeight / 2) + screenOffsetY;

		this.calculateOffset();
		this.requestContinuously();
	}

	public boolean isDrawerChild() {
		return isDrawerChild;
	}

	public void setDrawerChild(boolean isDrawerChild) {
		this.isDrawerChild = isDrawerChild;
	}

	public boolean isDrawScaleBar() {
		return isDrawScaleBar;
	}

	public void setDrawScaleBar(boolean isDrawScaleBar) {
		this.setDrawScaleBar(isDrawScaleBar, false, 0);
	}

	public void setDrawScaleBar(boolean isDrawScaleBar, boolean doFade, float step) {
		// isDrawScaleBar stays true while fading out and turns false only once both the bar and
		// the label have finished.
		// Before the bar objects exist there is nothing to fade out, so the bar is hidden at once.
		if (this.isDrawScaleBar && !isDrawScaleBar && doFade && this.scaleBar != null) {
			this.labelFadeDone = false;
			this.barFadeDone = false;
			this.scaleBar.fadeOut(new IOnfade() {
				@Override
				public void onFinishFading() {
					barFadeDone = true;
					if (barFadeDone && labelFadeDone) {
						Map.this.isDrawScaleBar = false;
					}
				}
			}, step);
			this.scaleLabel.fadeOut(new IOnfade() {
				@Override
				public void onFinishFading() {
					labelFadeDone = true;
					if (barFadeDone && labelFadeDone) {
						Map.this.isDrawScaleBar = false;
					}
				}
			}, step);
		} else if (!this.isDrawScaleBar && isDrawScaleBar && doFade) {
			this.isDrawScaleBar = true;
			if (this.scaleBar != null && this.scaleLabel != null) {
				this.scaleBar.fadeIn(null, step);
				this.scaleLabel.fadeIn(null, step);
			} else {
				this.doFadeInWhenCreateScaleBar = true;
				this.fadeStepWhenCreateScaleBar  = step;
			}
		} else {
			this.isDrawScaleBar = isDrawScaleBar;
			// Hiding also drops a fade-in still waiting for the bar objects.
			this.doFadeInWhenCreateScaleBar &= isDrawScaleBar;
			if (this.scaleBar != null && isDrawScaleBar)
				this.scaleBar.setColor(targetScaleBarColor.clone());
			if (this.scaleLabel != null && isDrawScaleBar)
				this.scaleLabel.setColor(targetScaleBarColor.clone());
		}
		this.requestRender("setDrawScaleBar");
	}

	public boolean isDoPreShowCache() {
		return doPreShowCache;
	}

	public void setDoPreShowCache(boolean doPreShowCache) {
		this.doPreShowCache = doPreShowCache;
	}

	public boolean isDrawCrossSign() {
		return drawCrossSign;
	}

	public void setDrawCrossSign(boolean drawCrossSign) {
		this.drawCrossSign = drawCrossSign;
		this.requestRender("setDrawCrossSign");
	}

	public boolean isCanRotateCamera() {
		return canRotateCamera;
	}

	public void setCanRotateCamera(boolean canRotateCamera) {
		if (canRotateCamera == true)
			this.canRotate = false;
		this.canRotateCamera = canRotateCamera;
		this.calculateOffset();
		this.requestRender("setCanRotateCamera");
	}

	public boolean isCanRotate() {
		return canRotate;
	}

	public void setCanRotate(boolean canRotate) {
		if (canRotate == true)
			this.canRotateCamera = false;
		this.canRotate = canRotate;
		this.calculateOffset();
		this.requestRender("setCanRotate");
	}

	public float getTilt() {
		return tilt;
	}

	public void setTilt(float tilt) {
		this.tilt = tilt;
	}

	public boolean isCanTilt() {
		return canTilt;
	}

	public void setCanTilt(boolean canTilt) {
		this.canTilt = canTilt;
		this.calculateOffset();
		this.requestRender("setCanTilt");
	}

	public void cancelAnimation() {
		if (this.animation != null) {
			if (this.animation.isAlive())
				this.animation.interrupt();
		}
		if (this.animationRotation != null) {
			if (this.animationRotation.isAlive())
				this.animationRotation.interrupt();
		}
	}

	public class Tile {
		public static final short TILE_NOT_VISIBLE = 0;
		public static final short TILE_VISIBLE = 1;
		public short tile_status;

		public float[] location;
		private Buffer locationBuffer;
		public int tileZoomLevel;
		public long tileNumber;
		public List<EachLayerOfTile> layers;
		private int hashLayerList;
		private float[] color = {
			1f, 1f, 1f, 1f
		};

		public Tile(int zoomLevel, long tileNumber) {
			this.tile_status = TILE_NOT_VISIBLE;
			this.tileZoomLevel = zoomLevel;
			this.tileNumber = tileNumber;
			this.location = getTilePosition(tileNumber, zoomLevel);

			// initialize vertex byte buffer for shape coordinates
			this.locationBuffer = ByteBuffer
					.allocateDirect(64)
					.order(ByteOrder.nativeOrder()).asFloatBuffer()
					.put(this.location).position(0);
			this.layers = new ArrayList<EachLayerOfTile>();
		}

		public void syncLayer(List<Layer> toBeLoadLayers) {
			if (this.hashLayerList != toBeLoadLayers.hashCode()) {
				List<EachLayerOfTile> toBeLoads = new ArrayList<EachLayerOfTile>();
				synchronized (toBeLoadLayers) {
					for (Layer layer : toBeLoadLayers) {
						boolean found = false;
						EachLayerOfTile moveOld = null;
						for (EachLayerOfTile eachLayer : this.layers) {
							if (eachLayer.layer.layerName.equals(layer.layerName)) {
								found = true; // same layer
								moveOld = eachLayer;
								break;
							}
						}
						if (found) {
							toBeLoads.add(moveOld);
						} else {
							toBeLoads.add(new EachLayerOfTile(layer, 0));
						}
					}
				}

				// Remove directly (without object remove) -----------------------
				for (EachLayerOfTile kept : toBeLoads) {
					if (this.layers.contains(kept)) {
						this.layers.remove(kept);
					}
				}

				// Remove from object and done remove --------------------------------
				for (EachLayerOfTile dropped : this.layers) {
					this.removeLayer(dropped.layer.layerName);
				}
				// set directly ----------------------------
				this.layers.clear();
				this.layers = toBeLoads;
				this.hashLayerList = toBeLoadLayers.hashCode();
			}

		}

		public boolean isFullyCovered() {
			for (EachLayerOfTile e : this.layers) {
				if (e.layer.minLevel <= zoomLevel && e.layer.maxLevel >= zoomLevel)
					if (e.opacity < 1f)
						return false;
			}
			return true;
		}

		private boolean isLayerReady(boolean checkBase) {
			for (EachLayerOfTile eachLayer : this.layers) {
				if (eachLayer == this.layers.get(0) && !checkBase)
					continue;
				if (eachLayer.textureStatus == EachLayerOfTile.TEXTURE_LOADED) {
					continue;
				}
				if (eachLayer.tileIsDrawn == true) {
					continue;
				} else if ((zoomLevel <= eachLayer.layer.minLevel)
						|| (zoomLevel >= eachLayer.layer.maxLevel)) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}

		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
			for (EachLayerOfTile eachLayer : this.layers) {
				if (eachLayer.layer.layerName.equals("trafficoverlayitic"))
					eachLayer.layer.layerName = "trafficoverlayitic";
				if ((zoomLevel >= eachLayer.layer.minLevel)
						&& (zoomLevel <= eachLayer.layer.maxLevel)) {
					if (eachLayer.textureStatus == eachLayer.TEXTURE_NOT_LOADED
							&& eachLayer.textureName != 0 && eachLayer.oldTextureName == 0) {
						// keep the current texture as the old one until the new one is loaded
						eachLayer.oldTextureName = eachLayer.textureName;
						eachLayer.textureName = 0;
					}
					if (eachLayer.textureStatus == eachLayer.TEXTURE_NOT_LOADED) {
						if (ignoreUnload) {
							continue;
						}
						eachLayer.loadBitmapTask = eachLayer.new LoadBitmapTask(context,
								this.tileZoomLevel, this.tileNumber);
						// The status and the count are set before the task can run. If the pool
						// rejects the task, the status goes back to TEXTURE_NOT_LOADED with no count
						// owed, and the load is tried again on the next draw.
						eachLayer.textureStatus = eachLayer.TEXTURE_LOAD_REQUESTED;
						if (eachLayer.oldTextureName == 0) {
							addAnimationCount("ADD AFTER ORDER EXECUTE");
							eachLayer.delAnimationCount = 1;
						}
						try {
							eachLayer.loadBitmapTask.executeOnExecutor(
									fixThreadPool, new Void[] {});
						} catch (RejectedExecutionException e) {
							LDLog.log(Log.WARN, this.getClass()
									.getSimpleName(), "RejectedExecutionException:"
									+ e.getMessage());
							eachLayer.stopAnimate("Rejected");
							eachLayer.textureStatus = eachLayer.TEXTURE_NOT_LOADED;
						} catch (Exception e) {
							LDLog.log(Log.WARN, this.getClass()
									.getSimpleName(), "Can not execute task: "
									+ e.getMessage());
							eachLayer.stopAnimate("Rejected");
							eachLayer.textureStatus = eachLayer.TEXTURE_NOT_LOADED;
						}
						if (eachLayer.oldTextureName == 0) {
							continue;
						}
					} else if (eachLayer.textureStatus == eachLayer.TEXTURE_LOAD_REQUESTED
							|| eachLayer.textureStatus == eachLayer.TEXTURE_LOAD_RUNNING) {
						if (eachLayer.oldTextureName == 0) {
							continue;
						}
					} else if (eachLayer.textureStatus == eachLayer.TEXTURE_LOADED) {
						//do nothing
					} else if (eachLayer.textureStatus == eachLayer.TEXTURE_WAITING) {
						eachLayer.loadBitmapTask = null;
						if (GLES20.glIsTexture(eachLayer.textureName)) {
							LDLog.log(Log.INFO, this.getClass()
									.getSimpleName(),
									"This texture should be removed but it is not, remove again: "
											+ eachLayer.layer.layerName + "/"
											+ eachLayer.textureName);
							removeTexture(eachLayer.textureName);
						}

						int[] textureHandle = new int[1];// new texture
						GLES20.glGenTextures(1, textureHandle, 0);
						if (textureHandle[0] == 0) {
							throw new RuntimeException(
									"Error generating new texture.");
						}
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
								textureHandle[0]);

						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
								GLES20.GL_TEXTURE_MIN_FILTER,
								GLES20.GL_LINEAR);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
								GLES20.GL_TEXTURE_MAG_FILTER,
								GLES20.GL_LINEAR);
						try {
							GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
									eachLayer.bitmapToBeLoaded, 0);
							eachLayer.bitmapToBeLoaded.recycle();
							eachLayer.bitmapToBeLoaded = null;
						} catch (Exception e) {
							LDLog.log(Log.INFO, this.getClass()
									.getSimpleName(),
									"Error while loading new texture into GL memory: "
											+ e.getMessage());
						}
						eachLayer.textureName = textureHandle[0];
						eachLayer.textureStatus = eachLayer.TEXTURE_LOADED;
						if (eachLayer.oldTextureName != 0) {
							removeTexture(eachLayer.oldTextureName);
							eachLayer.oldTextureName = 0;
						}
					}
					if (Map.this.alwaysRenderLayerBeforeBase) {
						// draw nothing until the layers of this tile are ready
						if (!this.isLayerReady(true)) {
							continue;
						}
					}
					if (eachLayer.textureStatus == eachLayer.TEXTURE_LOADED
							|| eachLayer.oldTextureName != 0) {
						if (!onlyLoad) {
							int tileTexBind = (eachLayer.oldTextureName != 0) ? eachLayer.oldTextureName : eachLayer.textureName;
							if (!eachLayer.layer.isTransparent()) {
								GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
										GLES20.GL_ONE_MINUS_SRC_ALPHA);
							} else {
								GLES20.glBlendFunc(GLES20.GL_ONE,
										GLES20.GL_ONE_MINUS_SRC_ALPHA);
							}

							if (eachLayer.layer.isTransparent() == true) {
								this.color[3] = 1.00f;
							} else {
								this.color[3] = eachLayer.opacity;
							}

							GLES20.glUniform4fv(mColorHandle, 1, this.color, 0);
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
									tileTexBind);
							// Pass in the position information
							GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
									GLES20.GL_FLOAT, false, 12,
									this.locationBuffer);
							// Draw the square
							GLES20.glDrawElements(GLES20.GL_TRIANGLES,
									6, GLES20.GL_UNSIGNED_SHORT,
									drawOrderListBuffer);

							// Fade-in step per drawn frame: from 0, a tile read from the server
							// (+0.07) needs 15 frames to reach 1, one that replaces a pre-drawn cache
							// (+0.05) needs 20 and any other needs 5. The frame after opacity reaches 1 pins it to 1 and stops the
							// animation. With doTileAnimation off, the first draw jumps straight
							// to 1.
							if (eachLayer.opacity < 1 && Map.this.doTileAnimation) {
								if (eachLayer.sourceType == Layer.CACHE_READ_FROM_SERVER) {
									eachLayer.opacity += 0.07f;
								} else if (eachLayer.sourceType == Layer.CACHE_READ_FROM_SERVER_PREDRAW) {
									eachLayer.opacity += 0.05f;
								} else {
									eachLayer.opacity += 0.2f;
								}
							} else {
								eachLayer.opacity = 1f;
								eachLayer.stopAnimate("Finish animation");
							}
							eachLayer.tileIsDrawn = true;
						}
					}
				}
			}
		}

		public void cancelLoadBitmap(String layerID) {
			for (EachLayerOfTile eachLayer : this.layers) {
				if (eachLayer.layer.layerName.equals(layerID)
						|| layerID.equals("*")) {
					if (eachLayer.loadBitmapTask != null) {
						if (eachLayer.textureStatus == eachLayer.TEXTURE_LOAD_REQUESTED
								|| eachLayer.textureStatus == eachLayer.TEXTURE_NOT_LOADED) {
							eachLayer.loadBitmapTask.cancel(true);
							eachLayer.textureStatus = eachLayer.TEXTURE_NOT_LOADED;
						}
						eachLayer.loadBitmapTask = null;
					}
				}
			}
		}

		public void removeLayer(String layerID) {
			for (EachLayerOfTile eachLayer : this.layers) {
				if (eachLayer.layer.layerName.equals(layerID)
						|| layerID.equals("*")) {
					eachLayer.layer.cancelLoadUpdatedTile();
					removeTexture(eachLayer.textureName);
					if (eachLayer.bitmapToBeLoaded != null) {
						eachLayer.bitmapToBeLoaded.recycle();
						eachLayer.bitmapToBeLoaded = null;
					}
					eachLayer.textureName = 0;
					eachLayer.textureStatus = eachLayer.TEXTURE_NOT_LOADED;

					eachLayer.opacity = 0f;
					eachLayer.stopAnimate("REMOVE LAYER");
				}
			}
		}

		private void removeTexture(int textureName) throws RuntimeException {
			GLES20.glDeleteTextures(1, new int[] {
				textureName
			}, 0);
			if (GLES20.glIsTexture(textureName)) {
				LDLog.log(Log.INFO, this.getClass().getSimpleName(),
						"Can not delete texture: " + textureName);
				checkGlError("Delete GL texture");
			}
		}

		class EachLayerOfTile {
			public static final short TEXTURE_NOT_LOADED = 0;
			public static final short TEXTURE_LOAD_REQUESTED = 1;
			public static final short TEXTURE_LOAD_RUNNING = 4;
			public static final short TEXTURE_WAITING = 2;
			public static final short TEXTURE_LOADED = 3;
			private int textureName;
			private int oldTextureName;
			private short textureStatus;
			public float opacity;
			private LoadBitmapTask loadBitmapTask;
			private Bitmap bitmapToBeLoaded;
			public Layer layer;
			public short delAnimationCount;
			public boolean done;
			public short sourceType;
			private Semaphore stopAnimation;
			private Bitmap realTile;
			protected boolean tileIsDrawn;

			public EachLayerOfTile(Layer layer, int textureName) {
				this.textureStatus = TEXTURE_NOT_LOADED;
				this.opacity = 0f;
				this.textureName = textureName;
				this.layer = layer;
				this.delAnimationCount = 0;
				this.done = false;
				this.stopAnimation = new Semaphore(1);
			}

			public void stopAnimate(String from) {
				if (this.stopAnimation.tryAcquire()) {
					if (this.delAnimationCount == 1) {
						delAnimationCount(from);
						this.delAnimationCount = 2;
					}
					this.stopAnimation.release();
				}
			}

			public void setTextureStatus(short status) {
				this.textureStatus = status;

				Map.this.requestRender("EachLayerOfTile- setTextureStatus");
			}

			public void setRealTile(Bitmap bt) {
				this.realTile = bt;
			}

			class LoadBitmapTask extends AsyncTask<Void, Void, Void> {
				private int zoomLevel;
				private long tileNumber;

				public LoadBitmapTask(Context context, int zoomLevel,
						long tileNumber) {
					this.zoomLevel = zoomLevel;
					this.tileNumber = tileNumber;
				}

				@Override
				protected Void doInBackground(Void... data) {
					run();
					return null;
				}

				public void run() {
					EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_LOAD_RUNNING;
					if (EachLayerOfTile.this.realTile != null && !EachLayerOfTile.this.realTile.isRecycled()) {
						bitmapToBeLoaded = realTile;
						realTile = null;
						EachLayerOfTile.this.done = true;
						EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_WAITING;
						return;
					}
					try {

						int brickX = (int) Math.ceil(tileNumber
								/ (1 << this.zoomLevel));
						int brickY = (int) Math.ceil(tileNumber
								% (1 << this.zoomLevel));
						Object[] obj = EachLayerOfTile.this.layer
								.getTileAt(Map.this,
										brickY, brickX, this.zoomLevel,
										cacheDir, forceUseCache,
										apiKeyCheckerUrl, aliReferrer, apiKey, EachLayerOfTile.this, doPreShowCache);
						if (obj != null && obj[1] != null) {
							EachLayerOfTile.this.bitmapToBeLoaded = (Bitmap) obj[1];
							if ((Short) obj[0] == Layer.CACHE_READ_FROM_SERVER) {
								EachLayerOfTile.this.sourceType = Layer.CACHE_READ_FROM_SERVER;
							}
							else
								EachLayerOfTile.this.sourceType = Layer.CACHE_READ_FROM_CACHE;
							EachLayerOfTile.this.done = true;
							EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_WAITING;
						} else {
							EachLayerOfTile.this.stopAnimate("Got NULL image");
							EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_NOT_LOADED;
						}
					} catch (Exception e) {
						EachLayerOfTile.this.stopAnimate("Exception");
						EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_NOT_LOADED;
					}
				}

				public void interrupt() {
					if (!EachLayerOfTile.this.done) {
						EachLayerOfTile.this.stopAnimate("Interrupt");
						EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_NOT_LOADED;
					}
				}

				@Override
				protected void onCancelled() {
					this.interrupt();
					super.onCancelled();
				}
			}
		}
	}

    private class Pin3D {
        private FloatBuffer vertices;
        private int vertexCount;
        private float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        private boolean isRandomColor = false;
        private FloatBuffer mTextureCoordinates;
        private Bitmap texture;
        private int pin3DTextureName;
        private float tx, ty;

        public Pin3D(FloatBuffer vertices, int vertexCount, FloatBuffer verticesTexture, Bitmap texture, MapLocation location) {
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.mTextureCoordinates = verticesTexture;
            this.texture = texture;

            double cx = Map.lonToLocationX(location.lon);
            double cy = Map.latToLocationY(location.lat);
            tx = -(float) ((maxTileResolution * TILE_RESOLUTION) * cx - MAP_OFFSET_X);
            ty = (float) ((maxTileResolution * TILE_RESOLUTION) * cy - MAP_OFFSET_Y);
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public void drawElements(float[] mProjectionMatrix) {
            if (pin3DTextureName == 0) {
                int[] textureHandle = new int[1];
                GLES20.glGenTextures(1, textureHandle, 0);
                if (textureHandle[0] == 0) {

                    throw new RuntimeException("Error generating new texture.");
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                            GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                            GLES20.GL_LINEAR);

                    try {
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
                        texture.recycle();
                        texture = null;
                    } catch (Exception e) {
                        LDLog.log(Log.INFO, getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
                    }
                }

                pin3DTextureName = textureHandle[0];
            }

            if (pin3DTextureName != 0) {
                Matrix.translateM(mTranslateMatrix, 0, mProjectionMatrix, 0, -(tx - xTranslate), -(ty - yTranslate), 0.0f);
                GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 8,
                        mTextureCoordinates);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pin3DTextureName);
                GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
                GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, vertices);
                if (isRandomColor) {
                    for (int i = 0; i < vertexCount / 3; i++) {
                        float[] color = {(float) Math.random(), (float) Math.random(), (float) Math.random(), 1.0f};
                        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i * 3, 3);
                    }
                } else {
                    GLES20.glUniform4fv(mColorHandle, 1, color, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
                }

            }
        }

        public void setRandomColor(boolean isRandomColor) {
            this.isRandomColor = isRandomColor;
        }
    }

    private class FixObject {
        private float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        private IOnfade onFadeListener;
        private float fadeStep;
        private boolean isFade;
        private FloatBuffer[] elementList;
        private int[] elementVertexCount;
        // 1 draws each element as an indexed quad; any other value draws its vertex count as triangles
        protected short renderMode = 1;

        public void setElementList(FloatBuffer[] elementList) {
            this.elementList = elementList;
        }

        public FixObject(FloatBuffer[] elementList, int[] elementVertexCount) {
            this.elementList = elementList;
            this.elementVertexCount = elementVertexCount;
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public float[] getColor() {
            return color;
        }

        public void fadeOut(IOnfade onFadeListener, float fadeStep) {
            this.onFadeListener = onFadeListener;
            this.fadeStep = -fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar");
            requestRender("fix object fade in");
        }

        public void fadeIn(IOnfade onFadeListener, float fadeStep) {
            this.color[0] = this.color[1] = this.color[2] = this.color[3] = 0;
            this.onFadeListener = onFadeListener;
            this.fadeStep = fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar");
            requestRender("fix object fade out");
        }

        public void drawElements(float[] mTranslateProjectionMatrix) {
            GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mTranslateProjectionMatrix, 0);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if (isFade) {
                if (fadeStep < 0 && (color[0] > 0 || color[1] > 0 || color[2] > 0 || color[3] > 0)) {
                    color[0] = color[0] > 0 ? color[0] + fadeStep : color[0];
                    color[1] = color[1] > 0 ? color[1] + fadeStep : color[1];
                    color[2] = color[2] > 0 ? color[2] + fadeStep : color[2];
                    color[3] = color[3] > 0 ? color[3] + fadeStep : color[3];
                } else if (fadeStep > 0 && (color[0] < targetScaleBarColor[0] || color[1] < targetScaleBarColor[1] || color[2] < targetScaleBarColor[2] || color[3] < targetScaleBarColor[3])) {
                    color[0] = color[0] < targetScaleBarColor[0] ? color[0] + fadeStep : color[0];
                    color[1] = color[1] < targetScaleBarColor[1] ? color[1] + fadeStep : color[1];
                    color[2] = color[2] < targetScaleBarColor[2] ? color[2] + fadeStep : color[2];
                    color[3] = color[3] < targetScaleBarColor[3] ? color[3] + fadeStep * 2 : color[3];
                } else {
                    isFade = false;
                    delAnimationCount("done fade scale bar");
                    if (onFadeListener != null) {
                        onFadeListener.onFinishFading();
                    }
                }
            }

            GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
            for (int i = 0; i < elementList.length; i++) {
                if (renderMode == 1) {
                    GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, elementList[i]);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
                } else {
                    GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, elementList[i]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, elementVertexCount[i]);
                }
            }
        }
    }

    private class FixImageObject {
        private int textureName;
        private float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        private Buffer buffer;
        private boolean isFade;
        private float fadeStep;
        private IOnfade onFadeListener;

        public FixImageObject(int textureName, float[] drawLocation) {
            this.textureName = textureName;
            ByteBuffer bb = ByteBuffer.allocateDirect(64);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer fileBuffer = bb.asFloatBuffer();
            this.buffer = fileBuffer.put(drawLocation).position(0);
            fileBuffer.clear();
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public void fadeOut(IOnfade onFadeListener, float fadeStep) {
            this.onFadeListener = onFadeListener;
            this.fadeStep = -fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar label");
            requestRender("fix image fade in");
        }

        public void fadeIn(IOnfade onFadeListener, float fadeStep) {
            this.color[0] = this.color[1] = this.color[2] = this.color[3] = 0;
            this.onFadeListener = onFadeListener;
            this.fadeStep = fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar");
            requestRender("fix image fade out");
        }

        public void drawElements(float[] mTranslateProjectionMatrix) {
            if (textureName == 0) {
                return;
            }

            if (isFade) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                if (fadeStep < 0 && (color[0] > 0 || color[1] > 0 || color[2] > 0 || color[3] > 0)) {
                    color[0] = color[0] > 0 ? color[0] + fadeStep : color[0];
                    color[1] = color[1] > 0 ? color[1] + fadeStep : color[1];
                    color[2] = color[2] > 0 ? color[2] + fadeStep : color[2];
                    color[3] = color[3] > 0 ? color[3] + fadeStep * 2 : color[3];
                } else if (fadeStep > 0 && (color[0] < targetScaleBarColor[0] || color[1] < targetScaleBarColor[1] || color[2] < targetScaleBarColor[2] || color[3] < targetScaleBarColor[3])) {
                    color[0] = color[0] < targetScaleBarColor[0] ? color[0] + fadeStep : color[0];
                    color[1] = color[1] < targetScaleBarColor[1] ? color[1] + fadeStep : color[1];
                    color[2] = color[2] < targetScaleBarColor[2] ? color[2] + fadeStep : color[2];
                    color[3] = color[3] < targetScaleBarColor[3] ? color[3] + fadeStep * 2 : color[3];
                } else {
                    isFade = false;
                    delAnimationCount("done fade scale bar");
                    if (onFadeListener != null) {
                        onFadeListener.onFinishFading();
                    }
                }
            }

            preDrawPin();
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateProjectionMatrix, 0);
            GLES20.glUniform4fv(mColorHandle, 1, color, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
            GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 12, buffer);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
            postDrawPin();
        }

        public void setTextureName(int textureName) {
            this.textureName = textureName;
        }

        public void setLocation(float[] drawLocation) {
            ByteBuffer bb = ByteBuffer.allocateDirect(64);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer fileBuffer = bb.asFloatBuffer();
            this.buffer = fileBuffer.put(drawLocation).position(0);
            fileBuffer.clear();
        }
    }

	/**
	 * MapPin is the class used in {@link #pinDict} to manage loading and drawing a pin's image
	 * @see {@link #pinDict}
	 */
	private class MapPin {

		private final int STATUS_NOT_LOADED = 0;
		private final int STATUS_REQUESTED = 1;
		private final int STATUS_WAITING = 2;
		private final int STATUS_LOADED = 3;

		/**
		 * id of texture in OpenGL's memory containing pin's image
		 */
		private int textureName = 0;
		private int popupTextureName = 0;

		/**
		 * pin object
		 */
		private Pin pin;

		/**
		 * bitmap of pin's image or bitmap of popup's image
		 */
		private Bitmap bitmap, popupBitmap;

		/**
		 * half width of pin's image
		 */
		private int halfWidth;

		/**
		 * half height of pin's image
		 */
		private int halfHeight;

		private float[] drawLocation; // this is relative location to (x, y) which another one is center of pin
		private float[] popupDrawLocation; // this is relative location to (x, y) which another one is center of popup

		/**
		 * translate x, y
		 */
		public float tx;
		public float ty;
		private double cx;
		private double cy;

		/**
		 * object for cancel all task active
		 */
		private LoadPinImageTask loadPinImageTask;

		private PointF pinLocation;
		/**
		 * popup width
		 */
		private int popupWidth = -1;
		private int popupHeight = -1;

		/**
		 * A boolean value indicate that if this pin is showing popup.
		 * @see #togglePopup()
		 */
		protected boolean showPopup = false;

		/**
		 * Pin's image load status is current pin's image status. <br>
		 * Its value can be either {@link #STATUS_NOT_LOADED},
		 * {@link #STATUS_REQUESTED}, {@link #STATUS_WAITING} or {@link #STATUS_LOADED}
		 * @see #STATUS_NOT_LOADED
		 * @see #STATUS_REQUESTED
		 * @see #STATUS_WAITING
		 * @see #STATUS_LOADED
		 */
		short pinStatus = STATUS_NOT_LOADED;

		private Buffer buffer;

		private Buffer popupBuffer;

		private FloatBuffer floatBuffer;

		private FloatBuffer popupFloatBuffer;
		/**
		 * Animation state of the pin: 0 when still, 1 while moving.
		 */
		private int animationStatus = 0;

		/**
		 * Texture still drawn while a new image is being loaded, or -1 if none.
		 */
		private int oldTextureName = -1;

		public Object imageCacheId;

		private float animationLocation;

		public MapPin(Pin pin) {
			this.pin = pin;

			cx = lonToLocationX(pin.getLocation().lon);
			cy = latToLocationY(pin.getLocation().lat);

			tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
			ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);

			floatBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
			popupFloatBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}

		/**
		 * <li>create and start LoadPinImageTask
		 * @see {@link #loadPinImageTask},
		 * <li>set popup's size
		 * @see {@link #popupWidth}, {@link #popupHeight}
		 */
		private void loadPinData() {
			loadPinImageTask = new LoadPinImageTask(pin.getTag());
			loadPinImageTask.start();

			if (pin.getPopup() != null) {
				if (pin.getPopup().width == -1 && pin.getPopup().getPopupStyle() != Popup.POPUP_STYLE_BITMAP) {
					popupWidth = mapWidth - 200;
				} else {
					popupWidth = pin.getPopup().width;
				}
				if (pin.getPopup().height == -1 && pin.getPopup().getPopupStyle() != Popup.POPUP_STYLE_BITMAP) {
					popupHeight = mapHeight / 3;
				} else {
					popupHeight = pin.getPopup().height;
				}
			}

			pin.reload = false;
		}

		/**
		 * Toggle popup
		 */
		public boolean togglePopup() {
			if (!showPopup) {
				for (MapPin mp: pinDict) {
					if (mp != this) {
						mp.clearPopup();
					}
				}
				showPopup = true;
				openedPopupPin = this;
			} else {
				clearPopup();
			}
			return showPopup;
		}

		/**
		 * <li>Load Pin's image
		 * <li>Upload the loaded image as a texture
		 * <li>Recompute the pin's position when it needs rerendering
		 * <li>Draw Pin's image
		 */
		public void drawElement(float[] mvpMatrix) {
			if (pin.reload) {
				pinStatus = STATUS_NOT_LOADED;
			}

			if (pinStatus == STATUS_NOT_LOADED) {
				if (textureName != 0) {
					oldTextureName = textureName;
				}
				addAnimationCount("PIN");

				loadPinData();

				pinStatus = STATUS_REQUESTED;
			} else if (pinStatus == STATUS_REQUESTED && oldTextureName == -1) {
				return;
			} else if (pinStatus == STATUS_WAITING) {
				// if wait loading bitmap then create image data for draw.
				halfWidth = bitmap.getWidth() / 2;
				halfHeight = bitmap.getHeight() / 2;

		    	// Create our texture.
		    	int[] textureHandle = new int[1];

		    	GLES20.glGenTextures(1, textureHandle, 0);

		    	if (textureHandle[0] == 0) {
		    		throw new RuntimeException("Error generating new texture.");
		    	}

		    	// Bind to the texture in OpenGL
		    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

		    	// Set filtering
		    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		    	try {
			    	// Load the bitmap into the bound texture.
				    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

				    clearBitmap();
					bitmap = null;
		    	} catch (Exception e) {
		    		LDLog.log(Log.WARN, getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
		    	}

                clearPin(false);

                textureName = textureHandle[0];
				oldTextureName = -1;
				imc.add(imageCacheId, new ImageCacheData(textureName, halfWidth, halfHeight));
				pinStatus = STATUS_LOADED;

				pin.rerender = true;
			}

			if (pin.rerender) {
				float animationOffset = (float) Math.sin(Math.toRadians((animationLocation += 1) % 360));

				cx = lonToLocationX(pin.getLocation().lon);
				cy = latToLocationY(pin.getLocation().lat);

				tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
				ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);

				drawLocation = new float[] {
						-halfWidth - pin.offset.x * pin.realWidth, halfHeight - pin.offset.y * pin.realHeight, 0.0f, //00 top left            	1---2
	                	-halfWidth - pin.offset.x * pin.realWidth, -halfHeight - pin.offset.y * pin.realHeight, 0.0f, //01 bottom left          |   |
	                	halfWidth - pin.offset.x * pin.realWidth, -halfHeight - pin.offset.y * pin.realHeight, 0.0f, //02 bottom right      0---3
	                	halfWidth - pin.offset.x * pin.realWidth, halfHeight - pin.offset.y * pin.realHeight, 0.0f //03 top right
	            		};

				if (pin.isMoving) {
					pinLocation = mapLocationToTranslate(pin.getMovingLocation());

					if (animationStatus == 0) {
						animationStatus = 1;
					}

					renderModeListener.requestRenderOnce("pin move");
				} else {
					pinLocation = mapLocationToTranslate(pin.getLocation());

					pin.rerender = false;

					if (animationStatus == 1) {
						animationStatus = 0;
					}
				}

				floatBuffer.clear();
				buffer = floatBuffer.put(drawLocation).position(0);
			}

			if (pinStatus == STATUS_LOADED || oldTextureName != -1) {
				if (pinLocation == null) {
					return;
				}

				if (canRotate) {
		    		if (canTilt) {
		    			Matrix.rotateM(mTiltMatrix, 0, mvpMatrix, 0, -tilt, 1.0f, 0.0f, 0.0f);

		    			Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0, rotate, 0.0f, 0.0f, 1.0f);

		    			Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(pinLocation.x - xTranslate) * scale, -(pinLocation.y - yTranslate) * scale, 0.0f);

		    			Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, -rotate, 0.0f, 0.0f, 1.0f);

		    			Matrix.rotateM(mTiltMatrix, 0, mRotateMatrix, 0, tilt, 1.0f, 0.0f, 0.0f);

		    			// Apply the projection and view transformation
		    			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTiltMatrix, 0);
		    		} else {
		    			Matrix.rotateM(mRotateMatrix, 0, mvpMatrix, 0, rotate, 0.0f, 0.0f, 1.0f);

		    			Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(pinLocation.x - xTranslate) * scale, -(pinLocation.y - yTranslate) * scale, 0.0f);

		    			Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, -rotate, 0.0f, 0.0f, 1.0f);

		    			// Apply the projection and view transformation
		    			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mRotateMatrix, 0);
		    		}
		    	} else {
		    		if (canTilt) {
		    			Matrix.rotateM(mTiltMatrix, 0, mvpMatrix, 0, -tilt, 1.0f, 0.0f, 0.0f);

		    			Matrix.translateM(mTranslateMatrix, 0, mTiltMatrix, 0, -(pinLocation.x - xTranslate) * scale, -(pinLocation.y - yTranslate) * scale, 0.0f);

		    			Matrix.rotateM(mTiltMatrix, 0, mTranslateMatrix, 0, tilt, 1.0f, 0.0f, 0.0f);

		    			// Apply the projection and view transformation
		    			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTiltMatrix, 0);
		    		} else {
		    			Matrix.translateM(mTranslateMatrix, 0, mvpMatrix, 0, -(pinLocation.x - xTranslate) * scale, -(pinLocation.y - yTranslate) * scale, 0.0f);

		    			// Apply the projection and view transformation
		    			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		    		}
		    	}

				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldTextureName != -1 ? oldTextureName : textureName);

				// Prepare the square coordinate data
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 12, buffer);

				// Draw the square
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}
		}

		public void drawElementPopup(float[] mvpMatrix) {
			if (pin.getPopup() == null || !showPopup) {
				return;
			}
			if (pin.getPopup().requireReload) {
				if (pin.getPopup().animationState == 0) {
					addAnimationCount("POPUP");
					pin.getPopup().animationState = 1;
				}
				popupBitmap = createPopup();

				if (popupBitmap == null) {
					return;
				}

				if (pin.getPopup().animationState == 1) {
					delAnimationCount("FINISH POPUP");
					pin.getPopup().animationState = 2;
				}

		    	int[] textureHandle = new int[1];

		    	GLES20.glGenTextures(1, textureHandle, 0);

		    	if (textureHandle[0] == 0) {
		    		throw new RuntimeException("Error generating new texture.");
		    	}

		    	// Bind to the texture in OpenGL
		    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

		    	// Set filtering
		    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		    	try {
			    	// Load the bitmap into the bound texture.
				    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, popupBitmap, 0);
				    if (pin.getPopup().isRequireRecycle()) {
				    	popupBitmap.recycle();
				    }
					popupBitmap = null;
		    	} catch (Exception e) {
		    		LDLog.log(Log.WARN, getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
		    	}

				popupTextureName = textureHandle[0];

				if (drawLocation == null) {
					return;
				}

				popupDrawLocation = new float[] {
						-popupWidth / 2,						  drawLocation[10] + popupHeight + (pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_BITMAP ? 0 : 90) - 20, 0.0f, //00 top left            1---2
	                	-popupWidth / 2,                          drawLocation[10] - 20,           							0.0f, //01 bottom left        |   |
	                	-popupWidth / 2 + popupWidth + 20,        drawLocation[10] - 20, 	   		  						0.0f, //02 bottom right       0---3
	                	-popupWidth / 2 + popupWidth + 20,        drawLocation[10] + popupHeight + (pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_BITMAP ? 0 : 90) - 20, 	0.0f
	            		};
				popupFloatBuffer.clear();
				popupBuffer = popupFloatBuffer.put(popupDrawLocation).position(0);

				pin.getPopup().requireReload = false;
			}

			// The popup follows its pin: the map's tilt, when tilting is on, is applied and undone
			// around the rotation, as for the pin.
			Matrix.rotateM(mTiltMatrix, 0, mvpMatrix, 0, canTilt ? -tilt : 0, 1.0f, 0.0f, 0.0f);

			Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0, rotate, 0.0f, 0.0f, 1.0f);

			Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(pinLocation.x - xTranslate) * scale, -(pinLocation.y - yTranslate) * scale, 0.0f);

			Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, -rotate, 0.0f, 0.0f, 1.0f);

			Matrix.rotateM(mTiltMatrix, 0, mRotateMatrix, 0, canTilt ? tilt : 0, 1.0f, 0.0f, 0.0f);

			// Apply the projection and view transformation
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTiltMatrix, 0);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, popupTextureName);

			// Prepare the square coordinate data
			GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 12, popupBuffer);

			// Draw the square
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
		}

		/**
		 * <li>Recycle bitmap
		 * <li>Set {@link #pinStatus} to {@link #STATUS_NOT_LOADED} if resetStatus is true
		 *
		 * @param resetStatus if true the pin's image will be loaded again
		 */
		public void clearPin(boolean resetStatus) {
			if (pinStatus == STATUS_NOT_LOADED) {
				return;
			}

			clearBitmap();

	        if (resetStatus) {
	        	pinStatus = STATUS_NOT_LOADED;
	        }
		}

		private void clearBitmap() {
			if (bitmap != null && !bitmap.isRecycled() && pin.isRequireRecycle()) {
				bitmap.recycle();
			}
		}

		public void clearPopup() {
			removePopupTexture();

			if (popupBitmap != null && pin.getPopup().isRequireRecycle()) {
				popupBitmap.recycle();
			}
			if (pin.getPopup() != null) {
				pin.getPopup().requireReload = true;
			}

			showPopup = false;
		}

		private Bitmap createPopup() {
			Bitmap bitmap = pin.getPopup().createPopup(popupWidth, popupHeight, Map.this);

			if (bitmap != null) {
				if (pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_BITMAP) {
					if (popupHeight == -1) {
						popupHeight = bitmap.getHeight();
					}
					if (popupWidth == -1) {
						popupWidth = bitmap.getWidth();
					}
				} else {
					popupHeight = bitmap.getHeight() - 90;
				}
			}
			return bitmap;
		}

		/**
		 * Queue {@link #textureName} for removal from OpenGL's memory and set it to 0
		 */
		private void removeTexture() {
			textureToBeRemoved.add(textureName);
			textureName = 0;
		}

		public void removePopupTexture() {
			textureToBeRemoved.add(popupTextureName);
			popupTextureName = 0;
		}

		/**
		 * Loads the pin's image in the background
		 */
		private class LoadPinImageTask extends Thread {

			private boolean isDelAnimationCount = false;
			private String iconTag;

			public LoadPinImageTask(String tag) {
				iconTag = tag;
			}

			@Override
			public void run() {
				try {
					if(iconTag != null && iconTag.matches("^binarytree-[0-9]*$")){
						bitmap = customPinIcon();
					}else{
						//return image id, bitmap, width , height
						Object[] o = pin.getPinBitmap(imc);

						if(o.length != 2 || !(o[1] instanceof Bitmap)){
							textureName = (Integer) o[0];
							halfWidth = (Integer) o[2];
							halfHeight = (Integer) o[3];
							pin.rerender = true;
							oldTextureName = -1;
							pinStatus = STATUS_LOADED;

							onPostExecute(0);
							return;
						}

						bitmap = (Bitmap) o[1];
						imageCacheId = o[0];
					}
				} catch (Exception e) {
					e.printStackTrace();
					pinStatus = STATUS_NOT_LOADED;
					onPostExecute(0);
				}

				if (bitmap != null) {
					pinStatus = STATUS_WAITING;
				} else {
					pinStatus = STATUS_NOT_LOADED;
					LDLog.log(Log.WARN, getClass().getSimpleName(), "Get null bitmap from loading pin's bitmap task, try again!");
				}

				onPostExecute(0);
			}

			private Bitmap customPinIcon() {
				// Text to be drawn.
				int circleSize = (int) Math.min(Integer.parseInt(iconTag.replaceAll("binarytree-", "")) / (5.0f * density), 150.0f * density);
				circleSize = Math.max(circleSize, 100);
				Bitmap support = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(support);

				support.eraseColor(Color.TRANSPARENT);

				Paint paint = new Paint();
				if(Integer.parseInt(iconTag.replaceAll("binarytree-", "")) == 1){
					paint.setARGB(255, 0, 0, 255);
				}else{
					paint.setARGB(255, 255, 0, 0);
				}
				canvas.drawCircle(circleSize / 2, circleSize / 2, circleSize / 2, paint);
				paint.setARGB(255, 255, 255, 255);
				paint.setTextAlign(Paint.Align.CENTER);
				int textSize = (int) (15.0f * density);
				paint.setTextSize(textSize);
				canvas.drawText(iconTag.replaceAll("binarytree-", ""),
						circleSize / 2,
						(circleSize / 2) + (textSize / 2),
						paint);

				return support;
			}

			@Override
			public void interrupt() {
				onPostExecute(0);
				super.interrupt();
			}

			private void onPostExecute(int delay) {
				synchronized(this) {
					if (!isDelAnimationCount) {
						isDelAnimationCount = true;
						if (delay == 0) {
							delAnimationCount("FINISH POPUP");
						} else {
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									delAnimationCount("FINISH POPUP WITH DELAY");
								}
							}, delay);
						}
					}
				}
			}
		}
	}

	private class FlingLocation extends Thread {

    	CustomInterpolatorPan interpolator = new CustomInterpolatorPan();

		float targetXTranslate, targetYTranslate;
		float currentXTranslate, currentYTranslate;
		double distance;
		boolean cancel;

		public FlingLocation (float targetXTranslate, float targetYTranslate) {
        	this.targetXTranslate = targetXTranslate - xTranslate;
        	this.targetYTranslate = targetYTranslate - yTranslate;

        	currentXTranslate = xTranslate;
        	currentYTranslate = yTranslate;

        	distance = Math.sqrt(Math.abs(this.targetXTranslate) * Math.abs(this.targetXTranslate) + Math.abs(this.targetYTranslate) * Math.abs(this.targetYTranslate));

        	if (renderModeListener != null) {
        		renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "MAP DONE FLINK");
	    	} else {
	    		requestContinuously();
	    	}
    	}

		public long getAnimationDuration() {
			int step = (Math.min(Math.max((int)(distance * scale) / 40, 20), 100));
			int pause = 15;

			return step * pause;
		}

		@Override
		public void run() {
			if (disableTouchWhenMoving) {
				ignoreTouch = true;
			}

			int step = (Math.min(Math.max((int)(distance * scale) / 40, 20), 100));
			int pause = 15;

			boolean doRequestRender = semaphoreManualRender.tryAcquire();
			for (int i = 0; i <= step && !cancel; i++) {
				float interpolate = interpolator.getInterpolation((float)i / step);

				synchronized(Map.this) {
					pan(currentXTranslate + interpolate * targetXTranslate, currentYTranslate + interpolate * targetYTranslate, false);
				}
				if (doRequestRender) {
					if (renderModeListener != null) {
						renderModeListener.requestRenderOnce("set location animation");
					}
				} else {
					if ((doRequestRender = semaphoreManualRender.tryAcquire())) {
						if (renderModeListener != null) {
							renderModeListener.requestRenderOnce("set location animation");
						}
					}
				}
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
				}
			}

			if (doRequestRender) {
				semaphoreManualRender.release();
			}

			if (disableTouchWhenMoving) {
				ignoreTouch = false;
			}

			requestContinuously();

			super.run();
		}

		@Override
		public void interrupt() {
			cancel = true;
			super.interrupt();
		}
    }

	private class FlingRotation extends Thread {
		CustomInterpolatorPan interpolator = new CustomInterpolatorPan();
		float targetRotate=0, currentRotate=0, newTargetRotate;
		int mode;
		boolean cancel;

		public FlingRotation(float targetRotate) {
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
			this.targetRotate = newTargetRotate - rotate;
		}
		@Override
		public void run() {
			int step = 100;
			int pause = 10;
			for (int i=0; i<=step && !cancel; i++) {
				float interpolate = interpolator.getInterpolation((float)i/step);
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
			if (mode==1 && rotate>180) {
				Map.this.rotate(rotate-360, false);
			} else if (mode==2 && rotate<-180) {
				Map.this.rotate(rotate+360, false);
			}
			requestContinuously();
			super.run();
		}
		@Override
		public void interrupt() {
			if (mode==1 && rotate>180) {
				Map.this.rotate(rotate-360, false);
			} else if (mode==2 && rotate<-180) {
				Map.this.rotate(rotate+360, false);
			}
			cancel = true;
			super.interrupt();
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
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (status<3) {
						LDLog.log(Log.WARN, "tag", "download tag timeout!");
						TagLoader.this.cancel();
					}
				}
			}, 5000);
			status = 1;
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
					synchronized (tileTagDict) {
						for (int i=0; i<jAry.length() && !isCanceled; i++) {
							jObj = jAry.getJSONObject(i);
							jObj.put("type", "tag");
							Pin p = new Pin(new MapLocation(jObj.getDouble("lon"), jObj.getDouble("lat")), String.format("%sicons_%dx/%s", DEFAULT_TAG_ICON_URL, densityInNx, jObj.getString("icon")));
							p.setTag(jObj.toString());
							if (tagListener != null) {
								p.setListener(tagListener);
							}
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
				tileTag.isDownloaded = false;
			} catch (IOException e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			} catch (Exception e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			} finally {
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
			String src = DEFAULT_CAMERA_URL;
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
					if (jObj.getString("motion").equals("N")) {
						Pin camera = new Pin(new MapLocation(jObj.getDouble("longitude"), jObj.getDouble("latitude")), DEFAULT_CAMERA_EVENT_ICON + "icons_" + densityInNx + "x/camera-still.png");
						camera.setMinZoom(minZoom);
						camera.setMaxZoom(maxZoom);
						jObj.put("type", "camera");
						camera.setTag(jObj.toString());
						camera.setListener(listener);
						pushPin(camera);
						eventPinCollector.get(OVERLAYS.CAMERA).add(camera);
					} else if (jObj.getString("motion").equals("Y")) {
						Pin camera = new Pin(new MapLocation(jObj.getDouble("longitude"), jObj.getDouble("latitude")), DEFAULT_CAMERA_EVENT_ICON + "icons_" + densityInNx + "x/camera-motion.png");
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
			String src = DEFAULT_EVENT_URL;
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
					Pin event = new Pin(new MapLocation(jObj.getDouble("longitude"), jObj.getDouble("latitude")), DEFAULT_CAMERA_EVENT_ICON + "icons_" + densityInNx + "x/" + jObj.getString("icon") + ".png");
					event.setMinZoom(minZoom);
					event.setMaxZoom(maxZoom);
					jObj.put("type", "event");
					event.setTag(jObj.toString());
					event.setListener(listener);
					pushPin(event);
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
			String src = DEFAULT_ADDRESS_URL + "?lon=" + location.lon + "&lat=" + location.lat + "&locale=th&key="+apiKey;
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

	private void checkGlError(String tag) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			LDLog.log(Log.WARN, this.getClass().getSimpleName(), tag + ": " + error);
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
			if (cameraLoader != null)
				cameraLoader.setCancel(true);
			List<Pin> pins = this.eventPinCollector.get(OVERLAYS.CAMERA);
			for (Pin pin : pins) {
				removePin(pin);
			}
			pins.clear();
		} else if (overlays == OVERLAYS.EVENT) {
			if (eventLoader != null)
				eventLoader.setCancel(true);
			List<Pin> pins = this.eventPinCollector.get(OVERLAYS.EVENT);
			for (Pin pin : pins) {
				removePin(pin);
			}
			pins.clear();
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
	 * @param enableTouch
	 */
	public void setEnableTouch(boolean enableTouch) {
		this.enableTouch = enableTouch;
	}
	/**Get API version of Synera Map API
	 * @return the version string
	 */
	public static String getVersion() {
		return SDK_VERSION;
	}
}
