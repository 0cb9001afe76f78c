package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;

import com.synera.api.logging.LDLog;
import java.io.File;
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
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Renders the map with OpenGL ES 2.0 and also receives sensor events. Everything drawn in draw()
 * must run on the GL thread.
 */
public class Map implements IRequestRender,SensorEventListener {
	
	public enum OVERLAYS{
		CAMERA,
		EVENT
	}

	public static int ONE_SEC = 1000; // 1sec
	
	private long timeCountSec;
	private static int mPositionHandle;
	private static int mColorHandle;
	private static int TILE_RESOLUTION;

	private static int TOUCHPADDING_AREA;
	private static ShortBuffer drawOrderListBuffer;

	private static long MAP_OFFSET_X; 
	private static long MAP_OFFSET_Y;

	
	private int mMVPMatrixHandle;
	private int mProgram;
	private int simpleMPositionHandle;
	private int simpleMColorHandle;
	private int simpleMVPMatrixHandle;
	private int simpleMProgram;
	
	private class PinWeightSort implements Comparator<MapPin> {
		@Override
		public int compare(MapPin m1, MapPin m2) {	
			// Sorts heavier pins first.
			return m2.pin.weight - m1.pin.weight;
		}
	}
	
	private class LineWeightSort implements Comparator<Line> {
		@Override
		public int compare(Line l1, Line l2) {	
			// Sorts heavier lines first.
			return l2.weight - l1.weight;
		}
	}

	private int mTextureCoordinateHandle;
	private FloatBuffer mCubeTextureCoordinates;
	
	SensorManager compassSensor;
	
	// for clearMapCache(short mode)
	private short clearMapCache = -1;
	private List<Integer> textureToBeRemoved ;
	private int[] tileDictToBeRemoveZoomLevel;
	private long[] tileDictToBeRemoveTileNumber;
	
	private int[] tileTagDictToBeRemoveZoomLevel;
	private long[] tileTagDictToBeRemoveTileNumber;

	// timer
	private int animationCount = 1;
	private Timer timer;
	
	private long maxTileResolution;
	protected float scale;
	protected float zoomStep;
	private int previousZoomLevel;
	protected int zoomLevel;
	protected float rotate;
	protected float tilt;

	private float density;
	private int densityInNx;
	private double lockX;
	private double lockY;
	private long tileMaxPixelLength;
	private List<MapPin> toBeShowedPin;
	public HashMap<String, Bitmap> iconCacheDict;
	private PinWeightSort pinWeightSort;
	private LineWeightSort lineWeightSort;
	private List<MapPin> pinList;
	private List<MapPin> targetPins;
	private ImageCache imc;
	private MapLocationManager mlm;
	private boolean isLoadMapBackground;
	private boolean drawCrossSign = true;
	private float[] targetScaleBarColor;
	private Context context;
	private File cacheDir;
	private String apiKey;
	private String aliReferrer;
	private String apiKeyCheckerUrl;

	private final float[] mScaleMatrix = new float[16];
	private final float[] mRotateMatrix = new float[16];
	private final float[] mTiltMatrix = new float[16];

	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
	private List<Layer> layerDict;
	private List<MapPin> pinDict;
	private FixObject crossSign;
	private List<Line> lineDict;
	private Bitmap mapBackground;
	private int mapBackgroundTextureName;
	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
	private List<FixObject> fixObjectList;
	private List<Pin3D> pin3DList;
	private Hashtable<OVERLAYS, List<Pin>> eventPinCollector;
	private Hashtable<String, Integer[]> tagVisibleRange;
	private BlockingQueue<Runnable> linkedBlockingDeque;
	private ThreadPoolExecutor fixThreadPool;

	/**
	 * Needs context set first. The order inside matters: TILE_RESOLUTION must be set before
	 * MAP_OFFSET_X/Y, and both before lockX/lockY.
	 */
	@SuppressLint("UseSparseArrays")
	private void init(int zommLevel) {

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
		
		// Bounded queue of 200. Once four tasks are running and 200 are waiting, the executor's
		// default policy throws RejectedExecutionException on submit.
		linkedBlockingDeque =  new LinkedBlockingDeque<Runnable>(200);
		
		compassSensor = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		targetScaleBarColor = new float[]{0.0f,0.0f,0.0f,1.0f};
		// Core and maximum size are both 4, so the zero keep-alive never applies and the pool
		// never grows past 4 threads.
		fixThreadPool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, linkedBlockingDeque);
		
		float realDensity = context.getResources().getDisplayMetrics().density;
		density = realDensity;
		// Density is capped at 4 and rounded up, e.g. 2.625 gives 3 and 0.75 gives 1.
		densityInNx = (int) Math.ceil(Math.min(4, density));
		// A 256 px tile scaled by density, e.g. density 2 gives 512. The field is static, so the
		// last instance to initialise sets it for all.
		TILE_RESOLUTION = (int) (256 * density);


		LDLog.log(3,"", "tile's resolution=" + TILE_RESOLUTION);
		if (realDensity > 1) {
			// For example, density 2 gives 532.48 and density 1 gives 133.12.
			zoomStep = 266.24f * realDensity;
		} else {
			zoomStep = 133.12f * realDensity;
		}
		// With TILE_RESOLUTION 512 this is 418,304,000.
		MAP_OFFSET_X = 817000L * TILE_RESOLUTION;
		MAP_OFFSET_Y = 483000L * TILE_RESOLUTION;
		

		maxTileResolution = 1048576;
		// 2^20 tiles times 256 px gives 268,435,456.
		tileMaxPixelLength = maxTileResolution * 256;
		TOUCHPADDING_AREA = (int) (5 * realDensity);

		// Base layer, serving zoom levels 1 to 20.
		Layer l = new Layer(context, "icons", 0, 0,
				"http://ms2.synera.com/mmmap/img.php", 1, 20);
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
		synchronized (tileDict) {
			// Only zoom levels 1 to 20 get maps, so a lookup for any other level returns null.
			for (int i = 1; i <= 20; i++) {
				tileDict.put(i, new HashMap<Long, Tile>());
				backgroundDict.put(i, new HashMap<Long, BackgroundTile>());
			}
		}

		// two triangles forming one quad
		drawOrderListBuffer = ByteBuffer
				.allocateDirect(12).order(ByteOrder.nativeOrder()).asShortBuffer();
		// Six shorts fill the 12 bytes. Indices 0-1-2 and 0-2-3 cover four corners. Rewinding to 0
		// makes GL read from the start.
		drawOrderListBuffer.put(new short[] { 0, 1, 2, 0, 2, 3 }).position(0);

		previousZoomLevel  = zommLevel;
		zoomLevel = zommLevel;
		
		mCubeTextureCoordinates = ByteBuffer
				.allocateDirect(32).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// Eight floats (32 bytes), one texture coordinate per quad corner, in the same corner
		// order as the vertices.
		mCubeTextureCoordinates.put(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f }).position(0);
		
		// half width and half length of each bar of the cross sign
		float crossHalfWidth, crossHalfLength;
		
		
		// For example, density 2 gives round(1.5) = 2. Very low densities round to 0 and are
		// raised to 0.5.
		crossHalfWidth = (float) Math.max(Math.round(density * 1.5  / 2),0.5f);
		// For example, density 2 gives 9, and density 0.5 gives round(2.25) = 2, raised to 3.
		crossHalfLength = (float) Math.max(Math.round(density * 9.0f / 2.0f), 3.0f);
		
		// Corners run counter-clockwise, so back-face culling keeps them. vertex1 is the vertical
		// bar and vertex2 the horizontal bar.
		float[] vertex1 = new float[] { -crossHalfWidth, crossHalfLength, 0, -crossHalfWidth, -crossHalfLength, 0, crossHalfWidth, -crossHalfLength, 0, crossHalfWidth, crossHalfLength, 0 };
		float[] vertex2 = new float[] { -crossHalfLength, crossHalfWidth, 0, -crossHalfLength, -crossHalfWidth, 0, crossHalfLength, -crossHalfWidth, 0, crossHalfLength, crossHalfWidth, 0 };
		
		FloatBuffer[] tmpFB = new FloatBuffer[2];
		
		tmpFB[0] = ByteBuffer.allocateDirect(vertex1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
		.put(vertex1);
		tmpFB[0].position(0);

		tmpFB[1] = ByteBuffer.allocateDirect(vertex2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
		.put(vertex2);
		tmpFB[1].position(0);
		
		crossSign = new FixObject(tmpFB, null);
		crossSign.setColor(new float[] { (float) 1.0, (float) 0.0, (float) 0.0, (float) 1.0 });
	
		// 1 / 2^(20 - zoomLevel), e.g. zoom 20 gives 1 and zoom 18 gives 0.25.
		scale = (1.0f / (1 << (20 - zoomLevel)));
		// Long arithmetic. With TILE_RESOLUTION 512: 536,870,912 - 418,304,000 = 118,566,912.
		lockX = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_X;
		lockY = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_Y;

		// One-shot: after 500 ms animationCount drops from 1 to 0.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				animationCount--;
			}
		}, 500);
		
		// get key, referer and apikey checker address
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// If the manifest has no meta-data, bundle is null and the NullPointerException below
			// is caught. Then key, referer and checker all stay null, because the defaults are
			// only applied when the bundle exists.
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
		// Runs once per second on the timer thread, not the GL thread. Layers with interval 0
		// never refresh. For example, at second 10, layers with intervals 5 and 10 are joined as
		// "a|b" into one clearMapCache call.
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
					clearMapCache((short)1, refreshLayer);
				// A render is requested every 15 seconds even if no layer refreshed.
				if(timeCountSec % 15 == 0) {
					requestRender("refresh interval");
				}
				
			}
		}, ONE_SEC, ONE_SEC);
	}

	private void initCacheFile() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			LDLog.log(3, this.getClass().getSimpleName(), "Can read and write to external storage.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"), "longdomap_cache");
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			LDLog.log(4, this.getClass().getSimpleName(), "Can not write to external storage, but still able to read.");
		} else {
			LDLog.log(4, this.getClass().getSimpleName(), "Can not read and write external storage. Use internal storage instead.");
			return;
		}
		if (!cacheDir.exists()) {
			LDLog.log(3, this.getClass().getSimpleName(), cacheDir.getAbsolutePath() + " is not exist");
			if (!cacheDir.mkdirs()) {
				LDLog.log(5, this.getClass().getSimpleName(), "Can not create cache directory.");
			}
		}
		else {
			LDLog.log(3, this.getClass().getSimpleName(), cacheDir.getAbsolutePath() + " is exist.");
		}
		// If a plain file occupies the path, cacheDir becomes null, so callers must handle a null
		// cache directory.
		if(!cacheDir.isDirectory()) {
			LDLog.log(5, this.getClass().getSimpleName(), cacheDir.getAbsolutePath() + " is not a directoty.");
			cacheDir = null;
		}
	}

	private void initLocation() {
		mlm = new MapLocationManager(context, this);
	}

	private void initGL() {
		compileAndLinkOpenGLProgram();
		getHandler();
		setOpenGLCharacteristic();
	}
	
	private void loadMapBackground() {

		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		// A name of 0 means GL could not create a texture.
		if (textureHandle[0] != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			try {
				// After upload the bitmap is recycled and cleared, so draw() will not upload it
				// again.
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mapBackground, 0);
				mapBackground.recycle();
				mapBackground = null;
			} catch (Exception e) {
				LDLog.log(5, this.getClass().getSimpleName(), "Error while loading map's background texture into GL memory: " + e.getMessage());
			}
			
			// The old texture is deleted only once the new name exists. The new name replaces it
			// even if the upload above threw.
			if(mapBackgroundTextureName != 0) {
				GLES20.glDeleteTextures(1, new int[] { mapBackgroundTextureName }, 0);
			}
			mapBackgroundTextureName = textureHandle[0];
			LDLog.log(3, this.getClass().getSimpleName(), "Map's background texture name = " + mapBackgroundTextureName);
		} else {
			LDLog.log(5, this.getClass().getSimpleName(), "Can not generate new texture for map's background.");
		}
	}

	private void compileAndLinkOpenGLProgram() {

		// prepare shaders and OpenGL program
		int vertexShader = Map.loadShader(GLES20.GL_VERTEX_SHADER,
				"uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_TexCoordinate;varying vec2 v_TexCoordinate;void main() {\tgl_Position = uMVPMatrix * vPosition;\tv_TexCoordinate = a_TexCoordinate;}");
		int fragmentShader = Map.loadShader(GLES20.GL_FRAGMENT_SHADER,
				"precision mediump float;uniform vec4 vColor;uniform sampler2D u_Texture;varying vec2 v_TexCoordinate;void main() {  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));}");

		// The attribute and uniform names in these shader sources must match the names looked up
		// in getHandler().
		mProgram = GLES20.glCreateProgram(); // create empty OpenGL Program
		GLES20.glAttachShader(mProgram, vertexShader); // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram); // creates OpenGL program executable
		
		int simpleVertexShader = Map.loadShader(GLES20.GL_VERTEX_SHADER,
				"uniform mat4 uMVPMatrix;attribute vec4 vPosition;void main() {  gl_Position = uMVPMatrix*vPosition;}");
		int simpleVragmentShader = Map.loadShader(GLES20.GL_FRAGMENT_SHADER,
				"precision mediump float;uniform vec4 vColor;void main() {  gl_FragColor = vColor;}");

		simpleMProgram = GLES20.glCreateProgram(); // create empty OpenGL Program
		GLES20.glAttachShader(simpleMProgram, simpleVertexShader); // add the vertex shader to program
		GLES20.glAttachShader(simpleMProgram, simpleVragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(simpleMProgram); // creates OpenGL program executable

	}

	private void getHandler() {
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

	private static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static void setOpenGLCharacteristic() {
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_BLEND); // enable blend for translucent
		// GL_ONE for the source factor assumes colors already premultiplied by alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// enable Z-buffer
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// always pass the depth test, so later draws cover earlier ones
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
	}

	protected void draw(float[] mvpMatrix) {
		
		// The flag is set even if the upload failed, so the background is tried only once per
		// load.
		if(!isLoadMapBackground && mapBackground != null)
		{
			loadMapBackground();
			isLoadMapBackground = true;
		}
			

		// With depth test GL_ALWAYS, call order is paint order: background at the bottom, cross
		// sign and tags on top.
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

	private List<String> tags;
	private String tagsGETParams = null;

	private float additionalScale;
	private long squar;
	private long top;
	private long left;
	private long tileNumber;
	private int numWidthTile;
	private int numHeightTile;

	private long[][] tileLocation;

	private short count;

	private int startX;
	private int startY;

	private short step;
	private short stepCount;
	private short tmpStep;

	private short type;

	private long tileTop;
	private long tileLeft;
	private void drawFixObject(float[] mvpMatrix){
		preDrawFixObject();
		for( FixObject fo : fixObjectList){
			fo.drawElements(mvpMatrix);
		}
		postDrawFixObject();
	}
	
	private void draw3DModel(float[] rotateMatrix){

		// 3D models appear only from zoom 15 up.
		if(zoomLevel < 15 || pin3DList.size() == 0)
			return;

		// rotateM post-multiplies, so vertices are rotated about z first, then tilted about x,
		// then scaled.
		Matrix.scaleM(mScaleMatrix, 0, rotateMatrix, 0 , scale, scale, scale );
		
		Matrix.rotateM(mTiltMatrix, 0, mScaleMatrix, 0 , -tilt, 1.0f, 0.0f, 0.0f); // tilt
		Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0,  rotate, 0.0f, 0.0f, 1.0f); // rotate
		preDraw3DPin();
		// Models need a real depth comparison and both faces drawn. GL_ALWAYS and culling are
		// restored afterwards because the other draw steps rely on them.
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		for(Pin3D p3d : pin3DList){
			p3d.drawElements(rotateMatrix);
		}
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		postDraw3DPin();
	}

}
