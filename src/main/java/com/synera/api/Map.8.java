package com.synera.api;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;

import com.synera.api.logging.LDLog;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

public class Map implements IRequestRender, SensorEventListener {
	private static int mPositionHandle;
	private static int mColorHandle;
	private static ShortBuffer drawOrderListBuffer;
	public boolean forceUseCache;
	protected int zoomLevel;
	protected short mode;
	protected float tilt;
	private float mapMinX;
	private float mapMinY;
	private int mapWidth;
	private int mapHeight;
	private float fadeStepWhenCreateScaleBar;
	private IStatusListener statusListener;
	private boolean doFadeInWhenCreateScaleBar;
	private IMessageListener messageListener;
	private ICacheListener cacheListener;
	private ILocationListener locationListener;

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
		// statusID must be 0 to 3 (mapMessage has four slots). Unset slots show as "null" in the
		// joined text. The message is stored even when there is no listener and false is returned.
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
		if (mode != 0)
			LDLog.log(1, "", "Set new mode " + mode);
		this.mode = mode;

		// mode is a bit set: bit 2 drives location updates, bit 4 the compass. mlm must be set
		// before this is called.
		if ((mode & 2) != 0) {
			this.mlm.getUpdateLocation();
		} else {
			this.mlm.cancelGetCurrentLocation(true);
		}

		if ((mode & 4) != 0) {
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
	
	/**
	 * With updateOriginal false, originalScreenOffsetX is left as it was, so a temporary shift
	 * does not overwrite it.
	 */
	private void setScreenOffsetX(int screenOffsetX, boolean updateOriginal) {
		if (updateOriginal == true) {
			this.originalScreenOffsetX = screenOffsetX;
			
		}
		this.screenOffsetX = (int) (screenOffsetX);
		// mapWidth 1080 and offset 100 give mapMinX = -540 - 100 = -640.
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
		this.screenOffsetY = (int) (screenOffsetY);
		// Unlike X, the offset is added here: mapHeight 1920 and offset 100 give mapMinY = 960 +
		// 100 = 1060.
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
		if (this.isDrawScaleBar && !isDrawScaleBar && doFade) {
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
				// The scale bar objects don't exist yet, so the fade-in and its step are kept for
				// when they are created.
				this.doFadeInWhenCreateScaleBar = true;
				this.fadeStepWhenCreateScaleBar  = step;
			}
		} else {
			this.isDrawScaleBar = isDrawScaleBar;
			// Each object gets its own copy of targetScaleBarColor, so changes to one don't reach
			// the target or the other.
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
		// Rotation and camera rotation exclude each other. Turning one on turns the other off, and
		// turning one off does not turn the other back on.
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
	
	private int screenOffsetX = 0;
	private int screenOffsetY = 0;
	private int originalScreenOffsetX = 0;
	private int originalScreenOffsetY = 0;
	private boolean isDrawScaleBar = false;
	private boolean doPreShowCache = true;
	private boolean doTileAnimation = true;
	private boolean drawCrossSign = true;
	protected boolean canRotateCamera;
	protected boolean canRotate;
	protected boolean canTilt;
	private boolean alwaysRenderLayerBeforeBase = false;
	private String[] mapMessage = new String[4];
	private float[] targetScaleBarColor;
	private boolean barFadeDone = false;
	private boolean labelFadeDone = false;
	private MapLocationManager mlm;
	private FixObject scaleBar;
	private FixImageObject scaleLabel;
	private Bitmap mapBackground;

	private ThreadPoolExecutor fixThreadPool;
	private Context context;
	private boolean ignoreTouch;
	private boolean isLoadMapBackground;
	private File cacheDir;
	private FlingLocation animation;
	private FlingRotation animationRotation;
	private String apiKeyCheckerUrl;
	private String aliReferrer;
	private String apiKey;
	private long tileNumber;
	private boolean isDrawerChild = false;

	private class BackgroundTile {
		public float[] location;

		private Buffer locationBuffer;

		public BackgroundTile(int zoomLevel, long tileNumber) {
			this.location = getTilePosition(tileNumber, zoomLevel);
			// initialize vertex byte buffer for shape coordinates
			this.locationBuffer = ByteBuffer
					.allocateDirect(64)
					.order(ByteOrder.nativeOrder()).asFloatBuffer()
					.put(this.location).position(0);
		}

		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
			// Pass in the position information
			GLES20.glVertexAttribPointer(mPositionHandle, 3,
					GLES20.GL_FLOAT, false, 0, this.locationBuffer);
			// Draw the square
			GLES20.glDrawElements(GLES20.GL_TRIANGLES,
					6, GLES20.GL_UNSIGNED_SHORT,
					drawOrderListBuffer);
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
			// A list with the same hashCode as the last sync is treated as unchanged and skipped.
			if (this.hashLayerList != toBeLoadLayers.hashCode()) {
				List<EachLayerOfTile> toBeLoads = new ArrayList<EachLayerOfTile>();
				// Other threads that change toBeLoadLayers must lock the same list for this
				// iteration to be consistent.
				synchronized (toBeLoadLayers) {
					for (Layer dir2 : toBeLoadLayers) {
						boolean found = false;
						EachLayerOfTile moveOld = null;
						for (EachLayerOfTile dir1 : this.layers) {
							if (dir1.layer.layerName.equals(dir2.layerName)) {
								found = true; // same layer
								moveOld = dir1;
								break;
							}
						}
						// A layer already on this tile keeps its entry, so its texture survives.
						// The new order follows toBeLoadLayers.
						if (found) {
							toBeLoads.add(moveOld);
						} else {
							toBeLoads.add(new EachLayerOfTile(dir2, 0));
						}
					}
				}

				// Remove directly (without object remove) -----------------------
				for (EachLayerOfTile dir4 : toBeLoads) {
					if (this.layers.contains(dir4)) {
						this.layers.remove(dir4);
					}
				}

				// Remove from object and done remove --------------------------------
				for (EachLayerOfTile dir5 : this.layers) {
					this.removeLayer(dir5.layer.layerName);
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
			// An empty layer list, or one with no layer in range at the current zoom, counts as
			// fully covered.
			return true;
		}
		
		private boolean isLayerReady(boolean checkBase) {
			for (EachLayerOfTile dir1 : this.layers) {
				// The first layer is taken as the base and is skipped unless checkBase is set.
				if (dir1 == this.layers.get(0) && !checkBase)
					continue;
				if (dir1.textureStatus == EachLayerOfTile.TEXTURE_LOADED) {
					continue;
				}
				if (dir1.tileIsDrawn == true) {
					continue;
				} else if ((zoomLevel <= dir1.layer.minLevel)
						|| (zoomLevel >= dir1.layer.maxLevel)) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}

		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
			for (EachLayerOfTile dir1 : this.layers) {
				if (dir1.layer.layerName.equals("trafficoverlayitic"))
					dir1.layer.layerName = "trafficoverlayitic";
				if ((zoomLevel >= dir1.layer.minLevel)
						&& (zoomLevel <= dir1.layer.maxLevel)) {
					// A tile that must reload keeps its current texture as oldTextureName, so it
					// goes on showing the old image until the new bitmap is uploaded in the
					// TEXTURE_WAITING branch; only then is the old texture deleted.
					if (dir1.textureStatus == dir1.TEXTURE_NOT_LOADED
							&& dir1.textureName != 0 && dir1.oldTextureName == 0) {
						// keep the current texture as the old one until the new one is loaded
						dir1.oldTextureName = dir1.textureName;
						dir1.textureName = 0;
					}
					// Texture lifecycle: NOT_LOADED, then REQUESTED once queued on fixThreadPool,
					// RUNNING inside the worker, WAITING once a bitmap is handed over, and LOADED
					// after upload here. The GL calls stay on this thread, so the worker only ever
					// hands over a Bitmap.
					if (dir1.textureStatus == dir1.TEXTURE_NOT_LOADED) {
						if (ignoreUnload) {
							continue;
						}
						dir1.loadBitmapTask = dir1.new LoadBitmapTask(context,
								this.tileZoomLevel, this.tileNumber);
						// If the pool rejects the task, the status stays TEXTURE_NOT_LOADED and
						// the load is tried again on the next draw.
						try {
							dir1.loadBitmapTask.executeOnExecutor(
									fixThreadPool, new Void[] {});
							dir1.textureStatus = dir1.TEXTURE_LOAD_REQUESTED;
							// The animation count is taken only for a first load with nothing to
							// show yet. delAnimationCount = 1 marks that stopAnimate still owes
							// one release.
							if (dir1.oldTextureName == 0) {
								addAnimationCount("ADD AFTER ORDER EXECUTE");
								dir1.delAnimationCount = 1;
							}
						} catch (RejectedExecutionException e) {
							LDLog.log(5, this.getClass()
									.getSimpleName(), "RejectedExecutionException:"
									+ e.getMessage());
						} catch (Exception e) {
							LDLog.log(5, this.getClass()
									.getSimpleName(), "Can not execute task: "
									+ e.getMessage());
						}
						if (dir1.oldTextureName == 0) {
							continue;
						}
					} else if (dir1.textureStatus == dir1.TEXTURE_LOAD_REQUESTED
							|| dir1.textureStatus == dir1.TEXTURE_LOAD_RUNNING) {
						if (dir1.oldTextureName == 0) {
							continue;
						}
					} else if (dir1.textureStatus == dir1.TEXTURE_LOADED) {
						//do nothing
					} else if (dir1.textureStatus == dir1.TEXTURE_WAITING) {
						// If textureName still names a live texture, it is deleted before a new
						// one is generated, so the new name does not leak it.
						dir1.loadBitmapTask = null;
						if (GLES20.glIsTexture(dir1.textureName)) {
							LDLog.log(4, this.getClass()
									.getSimpleName(),
									"This texture should be removed but it is not, remove again: "
											+ dir1.layer.layerName + "/"
											+ dir1.textureName);
							removeTexture(dir1.textureName);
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
									dir1.bitmapToBeLoaded, 0);
							dir1.bitmapToBeLoaded.recycle();
							dir1.bitmapToBeLoaded = null;
						} catch (Exception e) {
							LDLog.log(4, this.getClass()
									.getSimpleName(),
									"Error while loading new texture into GL memory: "
											+ e.getMessage());
						}
						dir1.textureName = textureHandle[0];
						dir1.textureStatus = dir1.TEXTURE_LOADED;
						// The old texture is freed only after the new one is in place, so the tile
						// never has a frame with nothing to draw.
						if (dir1.oldTextureName != 0) {
							removeTexture(dir1.oldTextureName);
							dir1.oldTextureName = 0;
						}
					}
					// Loads were already requested above, so skipping the draw here does not stall
					// loading. Because isLayerReady checks every layer of the tile, all of them
					// stay hidden until all are ready.
					if (Map.this.alwaysRenderLayerBeforeBase) {
						// draw nothing until the layers of this tile are ready
						if (!this.isLayerReady(true)) {
							continue;
						}
					}
					if (dir1.textureStatus == dir1.TEXTURE_LOADED
							|| dir1.oldTextureName != 0) {
						if (!onlyLoad) {
							int tileTexBind = (dir1.oldTextureName != 0) ? dir1.oldTextureName : dir1.textureName;
							// Opaque layers fade through the alpha in the colour uniform with
							// SRC_ALPHA blending. Transparent layers blend with GL_ONE, which
							// treats the texture colour as already multiplied by alpha, so their
							// uniform alpha is fixed at 1.
							if (!dir1.layer.isTransparent()) {
								GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
										GLES20.GL_ONE_MINUS_SRC_ALPHA);
							} else {
								GLES20.glBlendFunc(GLES20.GL_ONE,
										GLES20.GL_ONE_MINUS_SRC_ALPHA);
							}
							
							if (dir1.layer.isTransparent() == true) {
								this.color[3] = 1.00f;
							} else {
								this.color[3] = dir1.opacity;
							}
							
							GLES20.glUniform4fv(mColorHandle, 1, this.color, 0);
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
									tileTexBind);
							// Pass in the position information
							GLES20.glVertexAttribPointer(mPositionHandle, 3,
									GLES20.GL_FLOAT, false, 12,
									this.locationBuffer);
							// Draw the square
							GLES20.glDrawElements(GLES20.GL_TRIANGLES,
									6, GLES20.GL_UNSIGNED_SHORT,
									drawOrderListBuffer);

							// Fade-in step per drawn frame: from 0, sourceType 1 (+0.07) needs 15
							// frames to reach 1, sourceType 2 (+0.05) needs 20 and any other needs
							// 5. The frame after opacity reaches 1 pins it to 1 and stops the
							// animation. With doTileAnimation off, the first draw jumps straight
							// to 1.
							if (dir1.opacity < 1 && Map.this.doTileAnimation) {
								if (dir1.sourceType == 1) {
									dir1.opacity += 0.07f;
								} else if (dir1.sourceType == 2) {
									dir1.opacity += 0.05f;
								} else {
									dir1.opacity += 0.2f;
								}
							} else {
								dir1.opacity = 1f;
								dir1.stopAnimate("Finish animation");
							}
							dir1.tileIsDrawn = true;
						}
					}
				}
			}
		}

		public void cancelLoadBitmap(String layerID) {
			for (EachLayerOfTile dir1 : this.layers) {
				if (dir1.layer.layerName.equals(layerID)
						|| layerID.equals("*")) {
					if (dir1.loadBitmapTask != null) {
						// Only tasks not yet running are cancelled. A running task is left to
						// finish, and only its reference is dropped. "*" matches every layer.
						if (dir1.textureStatus == dir1.TEXTURE_LOAD_REQUESTED
								|| dir1.textureStatus == dir1.TEXTURE_NOT_LOADED) {
							dir1.loadBitmapTask.cancel(true);
							dir1.textureStatus = dir1.TEXTURE_NOT_LOADED;
						}
						dir1.loadBitmapTask = null;
					}
				}
			}
		}

		public void removeLayer(String layerID) {
			for (EachLayerOfTile dir1 : this.layers) {
				if (dir1.layer.layerName.equals(layerID)
						|| layerID.equals("*")) {
					dir1.layer.cancelLoadUpdatedTile();
					removeTexture(dir1.textureName);
					if (dir1.bitmapToBeLoaded != null) {
						dir1.bitmapToBeLoaded.recycle();
						dir1.bitmapToBeLoaded = null;
					}
					dir1.textureName = 0;
					dir1.textureStatus = dir1.TEXTURE_NOT_LOADED;

					// Opacity goes back to 0 so the layer fades in again if it is loaded anew.
					dir1.opacity = 0f;
					dir1.stopAnimate("REMOVE LAYER");
				}
			}
		}

		private void removeTexture(int textureName) throws RuntimeException {
			// glDeleteTextures ignores name 0 and unknown names, so a layer that never loaded
			// passes through here harmlessly.
			GLES20.glDeleteTextures(1, new int[] {
				textureName
			}, 0);
			if (GLES20.glIsTexture(textureName)) {
				LDLog.log(4, this.getClass().getSimpleName(),
						"Can not delete texture: " + textureName);
				checkGlError("Delete GL texture");
			}
		}

		class EachLayerOfTile {
			/**
			 * The values are not in lifecycle order (RUNNING is 4, WAITING is 2). Compare them
			 * only for equality.
			 */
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
				// tryAcquire keeps the worker and the GL thread from both releasing the count.
				// Moving delAnimationCount from 1 to 2 makes the release happen at most once, and
				// a caller that loses the race simply returns.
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
				
				// Changing the status through here also asks for a render so draw picks the change
				// up.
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
					// A bitmap set through setRealTile is handed over directly, and the fetch is
					// skipped.
					if (EachLayerOfTile.this.realTile != null && !EachLayerOfTile.this.realTile.isRecycled()) {
						bitmapToBeLoaded = realTile;
						realTile = null;
						EachLayerOfTile.this.done = true;
						EachLayerOfTile.this.textureStatus = EachLayerOfTile.this.TEXTURE_WAITING;
						return;
					}
					try {
						
						// Tile numbers are row-major with 2^zoom tiles per row. At zoom 3, tile 19
						// gives brickX 19 / 8 = 2 and brickY 19 % 8 = 3. getTileAt receives brickY
						// before brickX.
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
							if ((Short) obj[0] == 1) {
								EachLayerOfTile.this.sourceType = 1;
							}
							else
								EachLayerOfTile.this.sourceType = 0;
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
					// Once a bitmap has been handed over (done), cancelling leaves it in WAITING
					// so the upload still goes ahead.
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

}
