package com.synera.api;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;

import com.synera.api.logging.LDLog;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

public class Map implements IRequestRender, SensorEventListener {

	private class LineWeightSort implements Comparator<Line>{
		@Override
		public int compare(Line a, Line b) {
			// A higher weight sorts first.
			return b.weight - a.weight;
		}
    }
	
	private class PinWeightSort implements Comparator<MapPin>{
		@Override
		public int compare(MapPin a, MapPin b) {
			// This is the same descending order, read from the wrapped pin's weight.
			return b.pin.weight - a.pin.weight;
		}
    }
	
	private class BackgroundTile {
        public float[] location;
        private Buffer locationBuffer;

        public BackgroundTile(int tileZoomLevel, long tileNumber) {            
            location = getTilePosition(tileNumber, tileZoomLevel);

            // Direct, native-order storage is what glVertexAttribPointer needs to read vertices
            // from client memory. 64 bytes hold 16 floats, so a longer location makes put throw
            // BufferOverflowException. position(0) rewinds the buffer so GL reads from the first
            // vertex.
            locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(location).position(0);
        }

        /**
         * Draws 6 indices, which make two triangles, from the shared static index buffer. Each
         * vertex is read as COORDS_PER_VERTEX (3) floats. The program and position handle must
         * already be set when this runs.
         */
        public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
            // Prepare the triangle coordinate data
            GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, locationBuffer);

            // Draw the square
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
        }
    }

	private class TileTag {
        private boolean isDownloaded;
        private TagLoader tagLoader;
        private List<Pin> pins = new ArrayList<Pin>();

        public TileTag() {}

        /**
         * tagName must not be null, because equals is called on it. "*" drops every pin of this
         * tile; any other name drops only the pins whose tag equals it. isDownloaded is reset no
         * matter how many pins were removed.
         */
        public void clear(String tagName) {
        	//stop the loader of this tile (if any)
            if (tagLoader != null) {
                tagLoader.cancel();
            	tagLoader.interrupt();
            }
            
            //remove pins of this tag only, or all of them for "*"
            for (Pin p : pins) {
            	if(tagName.equals("*")) {
            		removePin(p);
            		continue;
            	}
            	
            	// Each pin here needs a non-null tag, because equals is called on getTag().
            	if (p.getTag().equals(tagName)){
            		removePin(p);
            	}
            }
            
            //mark it as not downloaded
            isDownloaded = false;
        }
    }

    /**
     * printVresion logs the version as its own literal, so change both together.
     */
    private static final String SDK_VERSION = "0.1.8";
    public static int ONE_SEC = 1000;
    /**
     * The output is vColor times the texel. A white vColor leaves the texture colour unchanged,
     * and a lower alpha fades it.
     */
    private static final String tileFragmentShaderCode = "precision mediump float;uniform vec4 vColor;uniform sampler2D u_Texture;varying vec2 v_TexCoordinate;void main() {  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));}";
    /**
     * Positions are transformed by uMVPMatrix, and texture coordinates pass through unchanged.
     */
    private static final String tileVertexShaderCode = "uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_TexCoordinate;varying vec2 v_TexCoordinate;void main() {\tgl_Position = uMVPMatrix * vPosition;\tv_TexCoordinate = a_TexCoordinate;}";
    private static final String simpleFragmentShaderCode = "precision mediump float;uniform vec4 vColor;void main() {  gl_FragColor = vColor;}";
    private static final String simpleVertexShaderCode = "uniform mat4 uMVPMatrix;attribute vec4 vPosition;void main() {  gl_Position = uMVPMatrix*vPosition;}";
    private static final int MAP_MESSAGE_INDEX_DENSITY = 0;
    private static final int MAP_MESSAGE_INDEX_TILE_COUNT = 1;
    private static final int MAP_MESSAGE_INDEX_ALL_TILE_COUNT = 2;
    private static final int MAP_MESSAGE_INDEX_PIN_COUNT = 3;
    private static final int MAP_MESSAGE_INDEX_ERROR = 3;
    public static final short FIX_OBJECT_RENDER_MODE_RECT = 1;
    public static final short FIX_OBJECT_RENDER_MODE_TRI = 2;
    public static int MAX_TILT = 30;
    public static final int MAX_ZOOM_LEVEL = 20;
    public static final int MIN_ZOOM_LEVEL = 1;
    private static final int THREADPOOL_NUMBER = 4;
    private static final float FRONT_TILE_OPACITY = 1.0F;
    public static final String DEFAULT_API_KEY_CHECKER_URL = "http://api.synera.com/map/services/checkkey";
    public static final String DEFAULT_TAG_SERVER = "http://clusterer.synera.com/ClusterService/json/cluster/";
    public static final String DEFAULT_TAG_ICON_URL = "http://api.synera.com/map/images/";
    public static final String DEFAULT_CAMERA_URL = "http://camera.synera.com/feed/?command=json";
    public static final String DEFAULT_EVENT_URL = "http://event.synera.com/feed/json";
    public static final String DEFAULT_CAMERA_EVENT_ICON = "http://event.synera.com/sites/default/files/";
    public static final String DEFAULT_ADDRESS_URL = "http://api.synera.com/map/services/address";
    private static int TILE_RESOLUTION;
    private static int TOUCHPADDING_AREA;
    private static long MAP_OFFSET_X;
    private static long MAP_OFFSET_Y;
    public static final short CLEAR_TEXTURE_MODE_NONE = -1;
    public static final short CLEAR_TEXTURE_MODE_ALL = 0;
    public static final short CLEAR_TEXTURE_MODE_ONLY_TARGET = 1;
    public static final short CLEAR_TILE_MODE_ALL = 2;
    public static final short CLICK_ON_MAP = 0;
    public static final short CLICK_ON_PIN = 1;
    public static final short DOUBLE_CLICK_ON_MAP = 2;
    private String targetLayerIDToRemove;
    public static final String LONGCLICK_BUNDLE_LAT = "longclick_bundle_lat";
    public static final String LONGCLICK_BUNDLE_LON = "longclick_bundle_lon";
    public static final String LONGCLICK_BUNDLE_ZOOMLEVEL = "longclick_bundle_level";
    public static final String LONGCLICK_BUNDLE_TILENUMBER = "longclick_bundle_tilenumber";
    public static final short MODE_NORMAL = 0;
    public static final short MODE_TRACK_USER = 1;
    public static final short MODE_UPDATING_LOCATION = 2;
    /**
     * 1, 2 and 4 are separate bits, so these modes can be combined with OR.
     */
    public static final short MODE_COMPASS = 4;
    private static final short VISIBILITY_PIN_FLAG = 0;
    private static final short VISIBILITY_LINE_FLAG = 1;
    public static final float SCALE_BAR_FADE_SLOW = 0.005F;
    public static final float SCALE_BAR_FADE_FAST = 0.05F;
    private boolean isDrawerChild = false;
    private boolean neverAllowParentInterceptTouchEvent = false;
    private int mProgram;
    private int simpleMProgram;
    /**
     * These handles are static, so every Map instance shares them.
     */
    private static int mPositionHandle;
    private static int mColorHandle;
    private int mMVPMatrixHandle;
    private int simpleMPositionHandle;
    private int simpleMColorHandle;
    private int simpleMVPMatrixHandle;
    private int mTextureCoordinateHandle;
    private static final int COORDS_PER_VERTEX = 3;
    private static ShortBuffer drawOrderListBuffer;
    private FloatBuffer mCubeTextureCoordinates;
    private static final int mTextureCoordinateDataSize = 2;
    SensorManager compassSensor;
    protected int zoomLevel;
    private int previousZoomLevel;
    protected float xTranslate;
    protected float yTranslate;
    private float defaultMapMinX;
    private float defaultMapMinY;
    private float mapMinX;
    private float mapMinY;
    private int mapWidth;
    private int mapHeight;
    protected float scale;
    private double cx;
    private double cy;
    /**
     * The defaults match MIN_ZOOM_LEVEL and MAX_ZOOM_LEVEL.
     */
    private int userMinZoomLevel = 1;
    private int userMaxZoomLevel = 20;
    protected float zoomStep;
    private static final float zoomStepK = 0.52F;
    public boolean forceUseCache;
    protected boolean isZooming;
    private double lockX;
    private double lockY;
    protected short mode;
    protected float rotate;
    protected float tilt;
    private boolean ignoreTouch;
    private boolean isLoadMapBackground;
    private short overlaysVisibility = 255;
    private boolean doTileAnimation = true;
    private int screenOffsetX = 0;
    private int screenOffsetY = 0;
    private int originalScreenOffsetX = 0;
    private int originalScreenOffsetY = 0;
    private String newScaleLabel;
    private boolean isDrawScaleBar = false;
    private int scaleLabelTextureName;
    private String currentScaleLabel;
    private int currentScaleBarWidth;
    private boolean doPreShowCache = true;
    private boolean drawCrossSign = true;
    protected boolean canRotateCamera;
    protected boolean canRotate;
    protected boolean canTilt;
    private int squarOffset = -1;
    private boolean alwaysRenderLayerBeforeBase;
    protected static boolean VALID_PIN_WEIGHT_ORDER;
    protected static boolean VALID_LINE_WEIGHT_ORDER;
    private float scaleBarPaddingX;
    private float scaleBarPaddingY;
    /**
     * Indexed by the MAP_MESSAGE_INDEX_* constants, which run from 0 to 3.
     */
    private String[] mapMessage = new String[4];
    private float[] targetScaleBarColor;
    private boolean barFadeDone = false;
    private boolean labelFadeDone = false;
    private boolean doFadeInWhenCreateScaleBar;
    private float fadeStepWhenCreateScaleBar;
    private float scaleBarLineWidth = 1.0F;
    private boolean scaleBarTextBold = true;
    private int scaleBarTextSize = 15;
    private boolean disableTouchWhenMoving;
    /**
     * The pin and tag zoom bounds start at opposite ends of the 1..20 range.
     */
    private int minPinZoom = 20;
    private int maxPinZoom = 1;
    private int minTagZoom = 20;
    private int maxTagZoom = 1;
    private CameraLoader cameraLoader;
    private EventLoader eventLoader;
    protected boolean enableTouch;
    private MapPin openedPopupPin;
    private MapLocationManager mlm;
    private final float[] mTranslateMatrix = new float[16];
    private final float[] mScaleMatrix = new float[16];
    private final float[] mRotateMatrix = new float[16];
    private final float[] mTiltMatrix = new float[16];
    /**
     * Keyed first by zoom level, then by tile number.
     */
    private HashMap<Integer, HashMap<Long, Tile>> tileDict;
    private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
    private List<Layer> layerDict;
    private List<MapPin> pinDict;
    private FixObject crossSign;
    private FixObject scaleBar;
    private FixImageObject scaleLabel;
    private List<Line> lineDict;
    private Bitmap mapBackground;
    private int mapBackgroundTextureName;
    private List<String> tags;
    private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
    private List<FixObject> fixObjectList;
    private List<Pin3D> pin3DList;
    private Hashtable<OVERLAYS, List<Pin>> eventPinCollector;
    private Hashtable<String, Integer[]> tagVisibleRange;
    /**
     * -1 matches CLEAR_TEXTURE_MODE_NONE.
     */
    private short clearMapCache = -1;
    private List<Integer> textureToBeRemoved;
    private int[] tileDictToBeRemoveZoomLevel;
    private long[] tileDictToBeRemoveTileNumber;
    private int tileDictToBeRemoveIndex;
    private int[] tileTagDictToBeRemoveZoomLevel;
    private long[] tileTagDictToBeRemoveTileNumber;
    private int tileTagDictToBeRemoveIndex;
    private BlockingQueue<Runnable> linkedBlockingDeque;
    private ThreadPoolExecutor fixThreadPool;
    /**
     * At most three network users run at once. The semaphore is fair, so waiters get permits in
     * arrival order.
     */
    protected static final Semaphore semaphoreForNetwork = new Semaphore(3, true);
    protected static final Object forceSingleBackgroundThread = new Object();
    /**
     * There is one permit, so only one manual render runs at a time, and waiters are served in
     * arrival order.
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
    private IPinListener tagListener;
    private AddressFinder addressFinderThread;
    private Context context;
    private File cacheDir;
    private int animationCount = 1;
    private FlingLocation animation;
    private FlingRotation animationRotation;
    private float density;
    private int densityInNx;
    public HashMap<String, Bitmap> iconCacheDict;
    private String apiKeyCheckerUrl;
    private String aliReferrer;
    private String apiKey;
    private float[] borderColor = {0.0F, 0.0F, 0.0F, 1.0F};
    private static final long centerOfMapTranslateX = 817000L;
    private static final long centerOfMapTranslateY = 483000L;
    private long maxTileResolution;
    private long tileMaxPixelLength;
    private int currentRenderedTileCount;
    private float[] whiteColor = {1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * 4·atan(1) is π.
     */
    private static final double myPI = 4.0 * Math.atan(1.0);
    /**
     * This is π/180, which converts degrees to radians.
     */
    private static final double RAD = 0.017453292519943295;
    private List<MapPin> toBeShowedPin;
    private PinWeightSort pinWeightSort;
    private LineWeightSort lineWeightSort;
    private List<MapPin> pinList;
    private List<MapPin> targetPins;
    private ImageCache imc;
    private Timer timer;
    private long timeCountSec;
    private int tagsHash;

    public enum OVERLAYS {
        CAMERA,
        EVENT
    }

    // Mercator projection helpers between latitude and normalized map coordinates
    public static double mercLat2Norm(double norm) {
        // The argument is a latitude in degrees, and the result is the Mercator y in degree units.
        // For example, 0 gives ln(tan(π/4)) = 0. Near ±90 the result grows very large.
        return Math.log(Math.tan(myPI * (0.25 + norm / 360.0))) * 180.0 / myPI;
    }

    public static double mercNorm2Lat(double cY) {
        // This is the inverse of mercLat2Norm. 0 gives 0, and 180 gives about 85.05.
        return 360.0 * (Math.atan(Math.exp(myPI * cY / 180.0)) - myPI / 4.0) / myPI;
    }

    public static double locationYToLat(double locationY) {
        // locationY 0 is the top edge (norm 180, about 85.05°N), 0.5 is the equator and 1 is the
        // bottom edge (about 85.05°S).
        double norm = 180.0 - locationY * 360.0;
        return mercNorm2Lat(norm);
    }

    public static double latToLocationY(double lat) {
        double norm = mercLat2Norm(lat);
        // This is the inverse of locationYToLat. Latitude 0 gives 0.5, and y grows southward.
        return (-norm + 180.0) / 360.0;
    }

    public static double locationXToLon(double valX) {
        // valX from 0 to 1 maps to -180 to 180, so 0.5 gives 0.
        return valX * 360.0 - 180.0;
    }

    public static double lonToLocationX(double lon) {
        // For example, lon 100.5 gives 280.5 / 360 ≈ 0.779.
        return (lon + 180.0) / 360.0;
    }

    // Length in metres of one degree of longitude at the given latitude
    public static double longitudeLength(double lat) {
        // This factor is π/180, the same value as RAD.
        double rLat = lat * 0.017453292519943295;
        // For example, lat 0 gives 111412.84 - 93.5 = 111319.34 m, and lat 60 gives 55706.42 +
        // 93.5 = 55799.92 m.
        return 111412.84 * Math.cos(rLat) + -93.5 * Math.cos(3.0 * rLat);
    }

    public Map(Context context, int defaultZommLevel, ISetRenderMode setRenderModeListener,
            ZoomControlListener zoomControlListener) {
        this.context = context;
        renderModeListener = setRenderModeListener;
        this.zoomControlListener = zoomControlListener;
        printVresion();
        init(defaultZommLevel);
        initCacheFile();
        initLocation();
        initGL();
    }

    private void printVresion() {
        LDLog.log(3, "VERSION", "#############################");
        LDLog.log(3, "VERSION", "##### SDK VERSION 0.1.8 #####");
        LDLog.log(3, "VERSION", "#############################");
    }
}
