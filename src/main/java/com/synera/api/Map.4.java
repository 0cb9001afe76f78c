package com.synera.api;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import com.synera.api.type.MapLocation;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Map implements IRequestRender, SensorEventListener {

	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X;
	private static long MAP_OFFSET_Y;

	private String targetLayerIDToRemove;

	private int mProgram;
	private int simpleMProgram;

	private static int mPositionHandle;
	private static int mColorHandle;
	private int mMVPMatrixHandle;
	private int simpleMPositionHandle;
	private int simpleMColorHandle;
	private int simpleMVPMatrixHandle;
	private int mTextureCoordinateHandle;
	private FloatBuffer mCubeTextureCoordinates;

	protected int zoomLevel;

	protected float xTranslate;
	protected float yTranslate;
	private float mapMinX;
	private float mapMinY;
	protected float scale; // used to calculate additionalscale that will multiply with spacing and position
	protected boolean isZooming; // still zooming on camera? add or remove managed tile depend on this value

	private final float[] mTranslateMatrix = new float[16];

	/**
	 * Keyed by zoom level, then by tile number. Access is guarded by synchronizing on this map.
	 */
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
	private int mapBackgroundTextureName;

	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;

	private short clearMapCache = -1; // 0 for clear all map, 1 for clear specific layer, 2 for remove all tiles
	private List<Integer> textureToBeRemoved;

	/**
	 * Scratch arrays for deferred removal. The index is reset to 0 after every pass.
	 */
	private int[] tileDictToBeRemoveZoomLevel, tileTagDictToBeRemoveZoomLevel;
	private long[] tileDictToBeRemoveTileNumber, tileTagDictToBeRemoveTileNumber;
	private int tileDictToBeRemoveIndex, tileTagDictToBeRemoveIndex;

	private ICacheListener cacheListener;
	private Context context;
	private File cacheDir;
	private int animationCount = 1;

	private float[] whiteColor = { 1.0f, 1.0f, 1.0f, 1.0f };

	private float additionalScale;
	private long squar;
	private long top, left, tileNumber;
	private int numWidthTile, numHeightTile;
	private long[][] tileLocation;
	private short count;
	private long tileTop, tileLeft;
	private class TileTag {

		public TileTag() {
		}
		private List<Pin> pins = new ArrayList<Pin>();
		private TagLoader tagLoader;
		private boolean isDownloaded;

		/**
		 * Stops the loader and removes matching pins ("*" matches all). It then marks the tag tile
		 * as not downloaded. tagName must not be null.
		 */
		public void clear(String tagName) {
			if (tagLoader != null) {
				tagLoader.cancel();
				tagLoader.interrupt();
			}
			for (Pin p : pins) {
				if (tagName.equals("*") == true) {
					removePin(p);
				} else if (p.getTag().equals(tagName) == true) {
					removePin(p);
				}
			}

			isDownloaded = false;
		}
	}

	private class BackgroundTile {
		public float[] location;
		private Buffer locationBuffer;

		public BackgroundTile(int tileZoomLevel, long tileNumber) {
			
			location = getTilePosition(tileNumber, tileZoomLevel);
			// 64 bytes holds 16 floats. GL reads the buffer from native code, so it is direct and
			// native-ordered.
			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(location).position(0);
		}

		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, locationBuffer);
			// Six indices make two triangles, which is one quad.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
		}
	}

	/**
	 * Uses the tileNumber field, not a parameter. backgroundDict must already hold a map for
	 * zoomLevel. The background tile is created on first draw and then reused.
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
	 * While zooming, this draws the tiles of the other levels. Zooming in draws coarser levels
	 * from 1 upward. Zooming out draws finer levels from 20 downward. Either way, levels drawn
	 * later paint over earlier ones. isZooming ends up holding only the last level's result, which
	 * is the level next to currentZoomLevel.
	 */
	private void drawOtherZoom(int currentZoomLevel, boolean isZoomIn) {
		if (isZooming == true) {
			if (isZoomIn == true) {
				for (int zoomLevel = 1; zoomLevel < currentZoomLevel; zoomLevel++) {
					isZooming = drawOtherZoom(zoomLevel, currentZoomLevel);
				}
			} else {
				for (int zoomLevel = 20; zoomLevel > currentZoomLevel; zoomLevel--) {
					isZooming = drawOtherZoom(zoomLevel, currentZoomLevel);
				}
			}
		}
	}

	private boolean drawOtherZoom(int zoomLevel, int currentZoomLevel) {
		boolean zooming = false;
		glPreDrawTiles();

		// Level 20 is the finest. For example, zoom 18 gives scale * 4.
		additionalScale = scale * (1 << (20 - zoomLevel));

		// Tiles per row at this level. A tile number is row*squar + col, so at zoom 3 tile 19 is
		// row 2, col 3.
		squar = 1 << zoomLevel;

		// Visible tile range at this level. The start is clamped to 0, and the count is capped at
		// the row width.
		left = (long) Math.max(0, (mapMinX - (xTranslate - MAP_OFFSET_X) / (1 << (20 - zoomLevel)) * additionalScale) / (TILE_RESOLUTION * additionalScale));
		top = (long) Math.max(0, -(mapMinY - (yTranslate + MAP_OFFSET_Y) / (1 << (20 - zoomLevel)) * additionalScale) / (TILE_RESOLUTION * additionalScale));
		numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / TILE_RESOLUTION / additionalScale), squar);
		numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / TILE_RESOLUTION / additionalScale), squar);

		synchronized (tileDict) {

			for (final Long tileNumber : tileDict.get(zoomLevel).keySet()) {
				tileTop = (int) (tileNumber / squar);
				tileLeft = tileNumber % squar;

				// The bounds are inclusive, so one extra row and column past the view are kept.
				// tile_status 1 protects the tile from removeInvisibleTile.
				if (tileNumber >= 0 && tileNumber <= squar * squar - 1 && tileTop >= top && tileTop <= (top + numHeightTile) && tileLeft >= left && tileLeft <= (left + numWidthTile)) {
					tileDict.get(zoomLevel).get(tileNumber).tile_status = 1;
					tileDict.get(zoomLevel).get(tileNumber).draw(context, true, false);
					zooming = true;
				}

			}

		}

		glPostDrawTiles();

		return zooming;
	}

	/**
	 * Same setup as glPreDrawTiles, plus alpha blending, a white tint and the background texture.
	 */
	private void glPreDrawBackgroundTiles() {
		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, mCubeTextureCoordinates);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUniform4fv(mColorHandle, 1, whiteColor, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapBackgroundTextureName);
	}

	private void glPreDrawTiles() {
		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, mCubeTextureCoordinates);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	}

	private void glPostDrawTiles() {

		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}

	/**
	 * A line is drawn if any corner of its bound falls in a visible tile. Otherwise it is drawn if
	 * any visible tile lies inside the tile rectangle spanned by opposite corners bound[0] and
	 * bound[2]. This catches lines that pass across the view with no corner in it.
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
			squar = 1 << zoomLevel;
			long left = (locationToTileNumber(bound[0], zoomLevel) % squar);
			long top = (locationToTileNumber(bound[0], zoomLevel) / squar);
			long right = (locationToTileNumber(bound[2], zoomLevel) % squar);
			long bottom = (locationToTileNumber(bound[2], zoomLevel) / squar);
			// Order the rectangle so that left <= right and top <= bottom before the containment
			// test.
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
					long bTop = (j / squar);
					long bLeft = (j % squar);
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

	private void drawLine(FloatBuffer data, int width, float[] color, int vertextCount, float[] mvpMatrix) {
		GLES20.glUseProgram(simpleMProgram);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glEnableVertexAttribArray(simpleMVPMatrixHandle);
		GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
		GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mvpMatrix, 0);
		GLES20.glLineWidth(width);

		GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
		GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 0, data);

		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertextCount);

		GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
		GLES20.glEnableVertexAttribArray(simpleMVPMatrixHandle);
	}

	/**
	 * Drops tiles still marked 0 after drawing. Only the current zoom level is checked, unless
	 * forceRemove is set. Matches are collected first into the fixed-size arrays and removed
	 * afterwards.
	 */
	private void removeInvisibleTile(boolean forceRemove) {
		// remove tiles that are not marked as visible

		synchronized (tileDict) {
			tileDictToBeRemoveIndex = 0;
			for (final int z : tileDict.keySet()) {
				if (z != zoomLevel && forceRemove == false)
					continue;
				// An exception while collecting one level is printed, and the remaining levels are
				// still processed.
				try {
					for (final Long tileNumber : tileDict.get(z).keySet()) {
						if (tileDict.get(z).get(tileNumber).tile_status == 0) {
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
	 * Stops bitmap loading for every unmarked tile at every level, but keeps the tiles.
	 */
	private void cancelLoadTextureInvisibleTile() {

		synchronized (tileDict) {
			for (final int zoomLevel : tileDict.keySet()) {
				for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
					if (tileDict.get(zoomLevel).get(tileNumber).tile_status == 0) {
						tileDict.get(zoomLevel).get(tileNumber).cancelLoadBitmap("*");
					}
				}
			}

		}
	}

	/**
	 * Every tile starts a frame unmarked. Drawing marks visible ones with 1, so this must run
	 * before drawing and before removeInvisibleTile.
	 */
	private void clearTileVisibleFlag() {

		// clear the visible flag
		synchronized (tileDict) {
			for (final int zoomLevel : tileDict.keySet()) {
				for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
					tileDict.get(zoomLevel).get(tileNumber).tile_status = 0;
				}
			}
		}
	}

	/**
	 * Carries out a clear requested through clearMapCache on the rendering side. After it runs,
	 * the mode returns to -1, so it runs once. Queued texture deletions happen on every call.
	 */
	private void checkAndClearCache(int currentZoomLevel) {

		if (clearMapCache == 0 || clearMapCache == 2 || clearMapCache == 1) {
			synchronized (tileDict) {
				int count = 0;
				// Mode 1 accepts several layer IDs separated by "|". With a null target, nothing
				// is removed.
				String tmpTargetLayerIDToRemove[] = {};
				if (targetLayerIDToRemove != null)
					tmpTargetLayerIDToRemove = targetLayerIDToRemove.split("\\|");

				for (final int zoomLevel : tileDict.keySet()) {
					for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
						if (clearMapCache == 0) {

							tileDict.get(zoomLevel).get(tileNumber).removeLayer("*");
						} else if (clearMapCache == 1) {
							for (String tmp : tmpTargetLayerIDToRemove)
								tileDict.get(zoomLevel).get(tileNumber).removeLayer(tmp);
						} else if (clearMapCache == 2) {
							tileDict.get(zoomLevel).get(tileNumber).tile_status = 0;
						}
						count++;
					}
				}

				message("Tile=" + count, 2);
			}

			// Mode 2 first marks every tile 0 above, then force-removes it at all levels.
			if (clearMapCache == 2) {
				removeInvisibleTile(true);
				animationCount = 0;
			}
			targetLayerIDToRemove = "";
			clearMapCache = -1;
		}
		for (int textName : textureToBeRemoved) {
			GLES20.glDeleteTextures(1, new int[] { textName }, 0);
		}
		textureToBeRemoved.clear();
	}

	/**
	 * Removes tiles at other zoom levels that the current view no longer needs. At most one tile
	 * per zoom level is removed per call, because each scan breaks out after its first match.
	 * Every level from 1 up to the highest level present plus one must already have a map in
	 * tileDict.
	 */
	private void removeCoveredTile(int currentZoomLevel) {
		// remove higher and lower resolution tile that's overlapped with latest zoom level tile
		tileDictToBeRemoveIndex = 0;
		synchronized (tileDict) {
			for (final int zoomLevel : tileDict.keySet()) {
				if (tileDict.get(zoomLevel).size() == 0)
					continue;
				if (zoomLevel != currentZoomLevel) {
					long squar = 1 << zoomLevel;

					if (zoomLevel < currentZoomLevel) {
						foo: for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
							long tileTop = tileNumber / squar;
							long tileLeft = tileNumber % squar;
							boolean isAllFilled = true;
							for (long k = 0; k < 2; k++) {
								for (long m = 0; m < 2; m++) {
									// Child number at zoomLevel+1 is row (2*tileTop+k) times row
									// width 2^(zoomLevel+1), plus column 2*tileLeft+m. For
									// example, zoom 2 tile 5 (row 1, col 1) has children 18, 19,
									// 26 and 27 at zoom 3.
									long temp = (((tileTop * 2) + k) * (1 << (zoomLevel + 1))) + ((tileLeft * 2) + m);
									Tile tileObj = tileDict.get(zoomLevel + 1).get(temp);
									// A child blocks removal if it is absent but its spot is in
									// view, or if it is present but not fully covered.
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
								break foo;
							}
						}
					} else if (zoomLevel > currentZoomLevel) {

						foo2: for (final long tileNumber : tileDict.get(zoomLevel).keySet()) {
							for (int k = zoomLevel - 1; k >= 1; k--) {
								long tileTop = (int) (tileNumber / squar);
								long tileLeft = tileNumber % squar;
								// The ancestor at level k has row tileTop/2^(zoomLevel-k) and
								// column tileLeft/2^(zoomLevel-k). For example, zoom 4 tile 37
								// (row 2, col 5) maps to zoom 3 tile 1*8+2 = 10.
								Tile tileObj = tileDict.get(k).get((((tileTop / (1 << (zoomLevel - k))) * (1 << k)) + (tileLeft / (1 << (zoomLevel - k)))));

								if (tileObj != null && tileObj.isFullyCovered()) {
									tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = zoomLevel;
									tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileNumber;
									tileDictToBeRemoveIndex++;
									break foo2;
								}
							}
						}
					}
				}
			}
			// Removal is done after the scan, because removing from a map while iterating its
			// keySet throws ConcurrentModificationException.
			for (int i = 0; i < tileDictToBeRemoveIndex; i++) {
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).get(tileDictToBeRemoveTileNumber[i]).removeLayer("*");
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);
			}
			tileDictToBeRemoveIndex = 0;
		}
	}

	/**
	 * Same covering rule as removeCoveredTile, applied to tag tiles. A tag tile counts as finished
	 * when its loader status is 3 or more. Nothing is removed while zooming.
	 */
	private void removeCoveredTileTag(int currentZoomLevel) {
		if (isZooming)
			return;
		synchronized (tileTagDict) {
			for (final Integer zoomLevel : tileTagDict.keySet()) {
				if (tileTagDict.get(zoomLevel).size() == 0)
					continue;
				if (zoomLevel != currentZoomLevel) {
					long squar = 1 << zoomLevel;

					if (zoomLevel < currentZoomLevel) {
						foo: for (final long tileNumber : tileTagDict.get(zoomLevel).keySet()) {
							long tileTop = tileNumber / squar;
							long tileLeft = tileNumber % squar;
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

								break foo;
							}
						}
					} else if (zoomLevel > currentZoomLevel) {

						foo2: for (final long tileNumber : tileTagDict.get(zoomLevel).keySet()) {
							for (int k = zoomLevel - 1; k >= 1; k--) {
								long tileTop = (int) (tileNumber / squar);
								long tileLeft = tileNumber % squar;
								boolean finishMapTile = false;

								if (tileTagDict.get(k) != null) {
									TileTag tileObj = tileTagDict.get(k).get((((tileTop / (1 << (zoomLevel - k))) * (1 << k)) + (tileLeft / (1 << (zoomLevel - k)))));
									if (tileObj != null)
										finishMapTile = tileObj.tagLoader != null && tileObj.tagLoader.status >= 3;

									if (tileObj != null && finishMapTile) {
										tileTagDictToBeRemoveZoomLevel[tileTagDictToBeRemoveIndex] = zoomLevel;
										tileTagDictToBeRemoveTileNumber[tileTagDictToBeRemoveIndex] = tileNumber;
										tileTagDictToBeRemoveIndex++;

										break foo2;
									}
								}
							}
						}
					}

					// Removal runs after each level's scan, so later levels see the tags already
					// dropped.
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
	 * Only records the request. The work happens in checkAndClearCache during a later frame, which
	 * requestContinuously(true) ensures.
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
	 * The listener receives the elapsed milliseconds. In background mode, the listener is called
	 * on the new thread. initCacheFile runs after the deletion in both modes.
	 */
	public void clearCache(boolean executeInBackground, final String specificLayerName) {
		if (executeInBackground == false) {
			Long startTime = System.currentTimeMillis();
			if (specificLayerName != null) {
				for (int i = 1; i <= 20; i++) {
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

	private void clearCacheForSpecificLayer(String specificLayerName) {
		for (int i = 1; i <= 20; i++) {
			// Cache layout is cacheDir/<zoom>/<layer> for zooms 1 to 20.
			File targetDir = new File(cacheDir, i + "/" + specificLayerName);
			deleteRecursive(targetDir);
		}
	}

	/**
	 * Children are deleted first, because File.delete fails on a non-empty directory. Null input
	 * is ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		if (fileOrDirectory != null)
			fileOrDirectory.delete();
	}

	/**
	 * The size is delivered only through cacheListener, on a background thread. With no listener
	 * set, nothing is computed.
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
}
