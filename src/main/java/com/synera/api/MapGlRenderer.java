/*
 * Implements the GLSurfaceView renderer for the map and forwards each ISetRenderMode call to the
 * listener given at construction. onSurfaceCreated builds a new Map, sets its starting location
 * and listener, and sets up the view matrix. onSurfaceChanged then sizes the map, builds the
 * projection, combines it into mMVPMatrix, and fires the created/ready callbacks once per new
 * surface. onDrawFrame draws the map with mMVPMatrix and drops to on-demand rendering when nothing
 * is animating. map stays null until onSurfaceCreated, so setListener stores the listener for the
 * map to pick up then.
 */
package com.synera.api;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapGlRenderer implements GLSurfaceView.Renderer, ISetRenderMode {
	private Context context;
	public Map map;
	/**
	 * Projection times view. It is recomputed only in onSurfaceChanged.
	 */
	private final float[] mMVPMatrix = new float[16];
	private final float[] mProjectionMatrix = new float[16];
	private final float[] mViewMatrix = new float[16];
	private float[] backgroundColor = {0.7f, 0.7f, 0.7f, 1.0f};
	private boolean calculateFPS = false;
	
	/**
	 * Eye distance on z. It also sets the frustum: near is 1024/16 = 64 and far is 1024*3 = 3072.
	 */
	private float dist = 1024;
	/**
	 * Last up vector passed to setLookAtUp.
	 */
	float upX, upY, upZ;
	
	private long nLastTime;
	private int nFPS;
	
	private IMapListener listener;

	public int defaultZoomLevel = 15;

	private ISetRenderMode setRenderModeListener;
	/**
	 * Set in onSurfaceCreated and cleared after the callbacks in onSurfaceChanged, so each new
	 * surface notifies exactly once.
	 */
	private boolean isNewCreated = false;
	
	interface IMapReadyListener {
		public void onMapReady(Map map);
	}
	
	private IMapReadyListener mapReadyListener;
	private ZoomControlListener zoomListener;
	private float rotate = 90;
	
	public MapGlRenderer(Context context, ISetRenderMode setRenderModeListener, IMapReadyListener mapReadyListener, ZoomControlListener zoomListener){
		super();
		this.context = context;
		this.setRenderModeListener = setRenderModeListener;
		this.mapReadyListener = mapReadyListener;
		this.zoomListener = zoomListener;
	}
	
	public void onDrawFrame(GL10 unused) {
		// Draw background color
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		
		map.draw(mMVPMatrix);

		// Switches only when the mode differs, so idle frames do not call the listener again and
		// again.
		if(map.isNoAnimation() && setRenderModeListener.getRenderModeWhenNoAnimation() != GLSurfaceView.RENDERMODE_WHEN_DIRTY){
			setRenderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "NOTHING TO DRAW");
		}
		
	}
	
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		map.setMapWidth(width);
		map.setMapHeight(height);
		map.calculateOffset();
		map.calculateScaleBarDimension(true);

		// Redo the Viewport, making it fullscreen.
		GLES20.glClearDepthf(1.0f);
		GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		GLES20.glViewport(0, 0, width, height);
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Surface change:" + width + "/" + height);
		// The half-extents are pixels/32. For example, a 1080x1920 surface gives x of ±33.75 and y
		// of ±60.
		Matrix.frustumM(mProjectionMatrix, 0, -((float) width / 32), ((float) width / 32), -((float) height / 32), ((float) height / 32), dist / 16, dist * 3);
		
        // setLookAtUp changes mViewMatrix, but drawing uses mMVPMatrix, so a new up vector reaches
        // the screen only after this multiply runs again.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
		
        // onMapCreated is posted to the UI thread when the context is an Activity and otherwise
        // runs on the GL thread. onMapReady always runs on the GL thread.
        if(isNewCreated){
			if(listener != null){
		    	if(context instanceof Activity){
		    		((Activity)context).runOnUiThread(new Runnable(){
		    			@Override
		    			public void run() {
				        	listener.onMapCreated(map);
		    			}});
				        
		    	}
		    	else
		    		listener.onMapCreated(map);
			}
			
			if(mapReadyListener != null){
        		mapReadyListener.onMapReady(map);
			}

			isNewCreated = false;
        }
		
        int[] results = new int[50];
        // The query fills two ints, the minimum and maximum widths. The loop logs the first entry
        // and then each entry after it until it reaches a zero.
        GLES20.glGetIntegerv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, results, 0);
        int i;
        for(i = 0 ; i < results.length && (i == 0 || (i > 0 && results[i] != 0)) ; i++)
        	LDLog.log(Log.DEBUG, "OpenGL", "OpenGL supports line width: " + results[i]);
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// defaultZoomLevel is read only here, so it must be set before the surface is created.
		map = new Map(context, defaultZoomLevel, this, zoomListener);

        map.setLocation(new MapLocation(100.52932, 13.722634));
        map.setListener(listener);
		
		GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        // Position the eye in front of the origin.
		Matrix.setLookAtM(mViewMatrix, 0, 0, 0, dist, 0f, 0f, 0f, 0f, 1f, 0f);
		
		isNewCreated = true;
	}
	
	protected void setLookAtUp(float x, float y, float z){
		// The eye position and target stay the same and only the up vector changes.
		Matrix.setLookAtM(mViewMatrix, 0, 0, 0, dist, 0f, 0f, 0f, x, y, z);
		upX = x;
		upY = y;
		upZ = z;
	}
	
	public void setListener(IMapListener listener) {
		this.listener = listener;
		// Before onSurfaceCreated the map is null, and the stored listener is applied when the map
		// is built.
		if(map != null){
			map.setListener(listener);
		}
	}
	
	@Override
	public void setRenderModeWhenNoAnimation(int renderMode, String debugReason) {
		// Defaults cancelScheduler to false.
		setRenderModeWhenNoAnimation(renderMode, debugReason, false);
	}
	
	@Override
	public void setRenderModeWhenNoAnimation(int renderMode, String debugReason, boolean cancelScheduler) {
		setRenderModeListener.setRenderModeWhenNoAnimation(renderMode, debugReason, cancelScheduler);
	}
	
	@Override
	public int getRenderModeWhenNoAnimation(){
		return setRenderModeListener.getRenderModeWhenNoAnimation();
	}
	
	@Override
	public void requestRenderOnce(String debugReason){
		setRenderModeListener.requestRenderOnce(debugReason);
	}

	/**
	 * @return float[] RGBA background color
	 */
	public float[] getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor float[4] RGBA color
	 */
	public void setBackgroundColor(float[] backgroundColor) {
		// glClearColor is called only in onSurfaceCreated and onSurfaceChanged, so a new color
		// shows after the next surface event.
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void cancelUserFling() {
		setRenderModeListener.cancelUserFling();
	}
	
	public float getCameraRotate(){
		return rotate;
	}
	
	public void setCameraRotate(float deg){
		// Only stored and returned in this class.
		this.rotate = deg;
	}

	public boolean isCalculateFPS() {
		return calculateFPS;
	}
	
	public void setCalculateFPS(boolean b){
		// Only stored and returned in this class.
		calculateFPS = b;
	}
}
