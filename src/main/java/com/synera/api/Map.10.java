package com.synera.api;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class Map implements IRequestRender, SensorEventListener {
	
	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X;  
	private static long MAP_OFFSET_Y;
	
	private static int mPositionHandle;	 
    private int mMVPMatrixHandle;
    
    private static ShortBuffer drawOrderListBuffer;
    
    /**
     * @see {@link #rotate}, {@link #tilt}
     */
	private final float[] mTranslateMatrix = new float[16];
	/**
     * @see {@link #rotate}
     */
	private final float[] mRotateMatrix = new float[16];
	private final float[] mTiltMatrix = new float[16];
    
    protected float xTranslate, yTranslate;
      
	/**
	 * Width of the map view
	 */
	private int mapWidth;
	private int mapHeight;
    
    /**
	 * These values {@link #scale}, {@link #xTranslate}, {@link #yTranslate} are used to draw the map.
	 */
    protected float scale, rotate, tilt;
    private boolean ignoreTouch;
    protected boolean canRotate, canTilt;
    private boolean disableTouchWhenMoving;
    
    private MapPin openedPopupPin;

    private List<MapPin> pinDict;
    private List<Integer> textureToBeRemoved;

    protected static final Semaphore semaphoreManualRender = new Semaphore(1, true);
    private ISetRenderMode renderModeListener;
    private float density;
    private long maxTileResolution;
    private ImageCache imc;
    private short step;
		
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
		short pinStatus = 0;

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
			
			// World pixels are cx times the full-zoom width, shifted by the map offset. x is
			// negated. Example: a scale product of 1000, cx 0.5 and MAP_OFFSET_X 200 give tx =
			// -300.
			tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
			ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
			
			// 64 bytes hold 16 floats, enough for one quad of 4 vertices times 3 coordinates (12
			// floats).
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
				// A size of -1 means automatic: mapWidth - 200 and mapHeight / 3, except for style
				// 2, which keeps -1 and takes the bitmap's size in createPopup.
				if (pin.getPopup().width == -1 && pin.getPopup().getPopupStyle() != 2) {
					popupWidth = mapWidth - 200;
				} else {
					popupWidth = pin.getPopup().width;
				}
				if (pin.getPopup().height == -1 && pin.getPopup().getPopupStyle() != 2) {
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
			// Opening one popup closes every other pin's popup, so at most one is shown.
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
			
			// Image states run NOT_LOADED, then REQUESTED (loader thread running), then WAITING
			// (bitmap ready), then LOADED. The loader thread may jump straight to LOADED when the
			// cache already holds a texture.
			if (pinStatus == STATUS_NOT_LOADED) {			
				if (textureName != 0) {
					// The previous texture is kept so the pin can still be drawn while its new
					// image loads.
					oldTextureName = textureName;
				}
				// This increment is matched by exactly one delAnimationCount in
				// LoadPinImageTask.onPostExecute.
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
				// The cache stores the texture with its half sizes, which is the shape read back
				// in LoadPinImageTask.run.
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
				
				// Corners are listed in the order 0 to 3 shown, matching the six indices in
				// drawOrderListBuffer (two triangles). drawLocation[10] is corner 3's y, the
				// quad's top edge, which the popup is placed from.
				drawLocation = new float[] {            		
						-halfWidth - pin.offset.x * pin.realWidth, halfHeight - pin.offset.y * pin.realHeight, 0.0f, //00 top left            	1---2
	                	-halfWidth - pin.offset.x * pin.realWidth, -halfHeight - pin.offset.y * pin.realHeight, 0.0f, //01 bottom left          |   |
	                	halfWidth - pin.offset.x * pin.realWidth, -halfHeight - pin.offset.y * pin.realHeight, 0.0f, //02 bottom right      0---3
	                	halfWidth - pin.offset.x * pin.realWidth, halfHeight - pin.offset.y * pin.realHeight, 0.0f //03 top right
	            		};
				
				// While the pin moves, rerender stays true and a new frame is requested each time,
				// so the position keeps being recomputed.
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
				
				// The buffer is cleared, refilled with 12 floats and rewound so GL reads from the
				// first vertex.
				floatBuffer.clear();
				buffer = floatBuffer.put(drawLocation).position(0);
			}
			
			if (pinStatus == STATUS_LOADED || oldTextureName != -1) {
				if (pinLocation == null) {
					return;
				}
				
				// The map's tilt and rotation are applied, the quad is moved by the pin's offset
				// from the view centre times scale, and then the rotation and tilt are undone. The
				// pin follows the map's rotation and tilt in position, but its quad stays upright,
				// unrotated and unscaled.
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
				
				// The old texture wins while a reload is in progress.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldTextureName != -1 ? oldTextureName : textureName);
			
				// Prepare the square coordinate data
				GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, buffer);
				
				// Draw the square
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}
		}
		
		public void drawElementPopup(float[] mvpMatrix) {
			if (pin.getPopup() == null || !showPopup) {
				return;
			}
			// animationState goes 0, then 1 (count added), then 2 (count removed). If createPopup
			// returns null, the state stays 1, so the next frame retries without adding again.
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
				
				// The popup spans x from -popupWidth/2 (integer division) to popupWidth/2 + 20,
				// and y from 20 below the pin's top edge upward by popupHeight, plus 90 unless the
				// style is 2. Example: width 400, top 50, height 200 gives x -200..220 and y
				// 30..320.
				popupDrawLocation = new float[] {            		
						-popupWidth / 2,						  drawLocation[10] + popupHeight + (pin.getPopup().getPopupStyle() == 2 ? 0 : 90) - 20, 0.0f, //00 top left            1---2
	                	-popupWidth / 2,                          drawLocation[10] - 20,           							0.0f, //01 bottom left        |   |
	                	-popupWidth / 2 + popupWidth + 20,        drawLocation[10] - 20, 	   		  						0.0f, //02 bottom right       0---3
	                	-popupWidth / 2 + popupWidth + 20,        drawLocation[10] + popupHeight + (pin.getPopup().getPopupStyle() == 2 ? 0 : 90) - 20, 	0.0f 
	            		};
				popupFloatBuffer.clear();
				popupBuffer = popupFloatBuffer.put(popupDrawLocation).position(0);
				
				pin.getPopup().requireReload = false;
			}
			
			Matrix.rotateM(mRotateMatrix, 0, mvpMatrix, 0, rotate, 0.0f, 0.0f, 1.0f);
			
			Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(pinLocation.x - xTranslate) * scale, -(pinLocation.y - yTranslate) * scale, 0.0f);

			Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, -rotate, 0.0f, 0.0f, 1.0f);

			// Apply the projection and view transformation
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mRotateMatrix, 0);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, popupTextureName);
		
			// Prepare the square coordinate data
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, popupBuffer);
			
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
			// Nothing is held before a load starts, so clearing is a no-op.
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
				if (pin.getPopup().getPopupStyle() == 2) {
					if (popupHeight == -1) {
						popupHeight = bitmap.getHeight();
					}
					if (popupWidth == -1) {
						popupWidth = bitmap.getWidth();
					}
				} else {
					// The 90 removed here is the same 90 added back to the popup quad height.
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
			// 0 marks that the pin has no texture.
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
			private String IconTag;
			
			public LoadPinImageTask(String tag) {
				IconTag = tag;
			}

			@Override
			public void run() {				
				try {
					// Tags of the form binarytree-<digits> are drawn locally as a numbered circle
					// instead of loading an image.
					if(IconTag != null && IconTag.matches("^binarytree-[0-9]*$")){
						bitmap = customPinIcon();
					}else{
						//return image id, bitmap, width , height
						Object[] o = pin.getPinBitmap(imc);

						// A two-element result holding a Bitmap means [cache id, bitmap]. Any
						// other shape is a cached entry read as [texture, unused, halfWidth,
						// halfHeight].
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
				int circleSize = (int) Math.min(Integer.parseInt(IconTag.replaceAll("binarytree-", "")) / (5.0f * density), 150.0f * density);
				circleSize = Math.max(circleSize, 100);
				Bitmap support = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);         

				Canvas canvas = new Canvas(support);

				support.eraseColor(Color.TRANSPARENT);

				Paint paint = new Paint();
				// N equal to 1 is drawn blue, and any other N red.
				if(Integer.parseInt(IconTag.replaceAll("binarytree-", "")) == 1){
					paint.setARGB(255, 0, 0, 255);
				}else{
					paint.setARGB(255, 255, 0, 0);
				}
				canvas.drawCircle(circleSize / 2, circleSize / 2, circleSize / 2, paint);
				paint.setARGB(255, 255, 255, 255);
				paint.setTextAlign(Paint.Align.CENTER);
				int textSize = (int) (15.0f * density);
				paint.setTextSize(textSize);
				// The baseline is dropped by half the text size so the number sits near the
				// circle's centre.
				canvas.drawText(IconTag.replaceAll("binarytree-", ""),
						circleSize / 2,
						(circleSize / 2) + (textSize / 2),
						paint);

				return support;
			}

			@Override
			public void interrupt() {
				// A cancelled load must still release its animation count.
				onPostExecute(0);
				super.interrupt();
			}
			
			/**
			 * The synchronized flag makes every path (success, failure, interrupt) decrement the
			 * animation count at most once per task.
			 */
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

    	CustomInterpolatorPan cif = new CustomInterpolatorPan();
    	
		float targetXTranslate, targetYTranslate;
		float currentXTranslate, currentYTranslate;
		double distance;
		boolean cancel;
		
		public FlingLocation (float targetXTranslate, float targetYTranslate) {    		
        	// Targets are kept as deltas from the starting translation, so interpolation scales
        	// the delta from 0 to 1.
        	this.targetXTranslate = targetXTranslate - xTranslate;
        	this.targetYTranslate = targetYTranslate - yTranslate;
        	
        	currentXTranslate = xTranslate;
        	currentYTranslate = yTranslate;
        	
        	distance = Math.sqrt(Math.abs(this.targetXTranslate) * Math.abs(this.targetXTranslate) + Math.abs(this.targetYTranslate) * Math.abs(this.targetYTranslate));	
        	
        	if (renderModeListener != null) {
        		renderModeListener.setRenderModeWhenNoAnimation(0, "MAP DONE FLINK");
	    	} else {
	    		requestContinuously();
	    	}
    	}
		
		public long getAnimationDuration() {
			// The step count is (distance·scale)/40 clamped to 20..100, each 15 ms, giving 300 to
			// 1500 ms. Example: 2000 gives 50 steps, or 750 ms. This must stay equal to the count
			// in run().
			int step = (Math.min(Math.max((int)(distance * scale) / 40, 20), 100));
			int pause = 15;
			
			return step * pause;
		}
		
		@Override
		public void run() {
			// With disableTouchWhenMoving set, touches are ignored for the whole animation and
			// restored afterwards.
			if (disableTouchWhenMoving) {
				ignoreTouch = true;
			}
			
			int step = (Math.min(Math.max((int)(distance * scale) / 40, 20), 100));
			int pause = 15;

			// Only the permit holder requests frames. Without the permit, it retries each step and
			// releases only if it acquired one.
			boolean doRequestRender = semaphoreManualRender.tryAcquire();
			// The bound includes i == step so the interpolator's input reaches 1.
			for (int i = 0; i <= step && !cancel; i++) {
				float interpolate = cif.getInterpolation((float)i / step);
				
				// Translation is changed under the Map lock.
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
			// The loop checks cancel, so an interrupted sleep ends the animation.
			cancel = true;
			super.interrupt();
		}
    }
}
