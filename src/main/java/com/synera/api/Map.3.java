package com.synera.api;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.synera.api.logging.LDLog;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Draws tiles, lines, pins and tag pins with OpenGL ES 2.0. The matrices built in drawMap or
 * drawMapBackground are shared by the other draw passes of the same frame.
 */
public class Map implements IRequestRender, SensorEventListener {
    private static int TILE_RESOLUTION;
    private static long MAP_OFFSET_X;
    private static long MAP_OFFSET_Y;
    private int mProgram;                                                                                   //OpenGL program for drawing tile
    private int simpleMProgram;                                                                             //OpenGL program for drawing cross sign and scale bar
    private static int mPositionHandle;
    private static int mColorHandle;
    private int simpleMPositionHandle;
    private int mTextureCoordinateHandle;
    private FloatBuffer mCubeTextureCoordinates;

    protected int zoomLevel;
    private int previousZoomLevel;
    protected float xTranslate;
    protected float yTranslate;
    private float mapMinX;
    private float mapMinY;
    protected float scale;
    protected boolean isZooming;
    protected float rotate;
    protected float tilt;
    private boolean isLoadMapBackground;
    /**
     * Bit mask of overlay visibility: bit 1 gates pins and bit 2 gates lines. 255 leaves every
     * overlay on.
     */
    private short overlaysVisibility = 255;
    private String newScaleLabel;
    private boolean isDrawScaleBar = false;
    private boolean drawCrossSign = true;
    protected boolean canRotate;
    protected boolean canTilt;
    /**
     * These are static, so they are shared by every Map instance. Clearing one forces a re-sort on
     * the next draw.
     */
    protected static boolean VALID_PIN_WEIGHT_ORDER;
    protected static boolean VALID_LINE_WEIGHT_ORDER;
    /**
     * The defaults form an empty range (min 20 > max 1), so drawPin shows nothing until both
     * bounds are set.
     */
    private int minPinZoom = 20;
    private int maxPinZoom = 1;
    /**
     * Same inverted defaults as the pin range: drawTag returns early until both bounds are set.
     */
    private int minTagZoom = 20;
    private int maxTagZoom = 1;
    /**
     * Reused every frame rather than allocated per draw.
     */
    private final float[] mTranslateMatrix = new float[16];
    private final float[] mScaleMatrix = new float[16];
    private final float[] mRotateMatrix = new float[16];
    private final float[] mTiltMatrix = new float[16];
    /**
     * Keyed by zoom level, then by tile number (row * 2^zoom + column).
     */
    private HashMap<Integer, HashMap<Long, Tile>> tileDict;
    private List<Layer> layerDict;
    private List<MapPin> pinDict;
    private FixObject crossSign;
    private FixObject scaleBar;
    private FixImageObject scaleLabel;
    private List<Line> lineDict;
    private List<String> tags;
    private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
    /**
     * Per tag, {minZoom, maxZoom}. Every name in tags needs an entry, or drawTag fails unboxing a
     * null array.
     */
    private Hashtable<String, Integer[]> tagVisibleRange;
    private ThreadPoolExecutor fixThreadPool;
    private IMapListener listener;
    private Context context;
    private String apiKey;
    private float[] borderColor = {0.0F, 0.0F, 0.0F, 1.0F};
    private int currentRenderedTileCount;
    private float[] whiteColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private List<MapPin> toBeShowedPin;
    private PinWeightSort pinWeightSort;
    private LineWeightSort lineWeightSort;
    private int tagsHash;

    private String tagsGETParams = null;
    private float additionalScale;
    private long squar;
    private long top;
    private long left;
    private long tileNumber;
    private int numWidthTile;
    private int numHeightTile;
    private long[][] tileLocation;

    /**
     * Download state and created pins for one tile at one zoom level.
     */
    private class TileTag {
        private boolean isDownloaded;
        private List<Pin> pins;
        private TagLoader tagLoader;

        @SuppressWarnings("unused")
        public TileTag() {
            pins = new ArrayList<Pin>();
        }

        /**
         * "*" removes every pin of the tile; any other name removes only the pins whose tag
         * matches.
         */
        public void clear(String tagName) {
            if (tagLoader != null) {
                tagLoader.cancel();
                tagLoader.interrupt();
            }
            for (Pin p : pins) {
                if (tagName.equals("*")) removePin(p);
                else if (p.getTag().equals(tagName)) removePin(p);
            }
            // Lets drawTag request this tile again.
            isDownloaded = false;
        }
    }

    /**
     * Requests clustered tag pins for every visible tile, at most once per tile and zoom until
     * cleared.
     */
    private void drawTag() {
        // reject if the conditions are not valid
        if (isZooming || minTagZoom > zoomLevel || maxTagZoom < zoomLevel) return;

        // tagsHash caches tags.hashCode() + zoomLevel, so the query string is rebuilt only when
        // the tag list or the zoom changes.
        synchronized (tags) {
            // regenerate GET params (only when it is needed)
            if (tagsHash != tags.hashCode() + zoomLevel) {
                tagsGETParams = null;
                int i = 0;
                for (String tagName : tags) {
                    Integer[] tmp = tagVisibleRange.get(tagName);
                    if (tmp[0] <= zoomLevel && tmp[1] >= zoomLevel) {
                        // Only tags whose range covers the current zoom are sent. Indices count
                        // sent tags only, so they stay contiguous from 0.
                        if (tagsGETParams == null) tagsGETParams = "?tag[0]=" + tagName;
                        else tagsGETParams += "&tag[" + i + "]=" + tagName;
                        i++;
                    }
                }
                tagsHash = tags.hashCode() + zoomLevel;
                LDLog.log(3, "tag", "Recalculate GET params for downloading tags: " + tagsGETParams);
            }
        }

        // if no tag selected, clear all tags
        if (tags.size() == 0) {
            // An empty tag list also drops every downloaded tag pin.
            tagsGETParams = "";
            clearAllTag();
            return;
        }

        // Same lock as clearAllTag and cancelDownloadTag, so a background clear and a new request
        // never interleave.
        synchronized (tileTagDict) {
            int tmpZoomLevel = zoomLevel;
            for (long index[] : tileLocation) {
                for (long tileNumber : index) {
                    String url = "http://clusterer.example/ClusterService/json/cluster/" + getBase().getProjection().srs.replace(":", "").toLowerCase(Locale.ENGLISH) + "/" + tmpZoomLevel + "/" + tileNumber + "/" + "th" + tagsGETParams + "&key=" + apiKey;

                    if (tileTagDict.get(tmpZoomLevel) == null) tileTagDict.put(tmpZoomLevel, new HashMap<Long, TileTag>());
                    if (tileTagDict.get(tmpZoomLevel).get(tileNumber) == null) tileTagDict.get(tmpZoomLevel).put(tileNumber, new TileTag());

                    TileTag tmp = tileTagDict.get(tmpZoomLevel).get(tileNumber);
                    // An already requested tile is skipped until clear() resets the flag.
                    if (tmp == null || tmp.isDownloaded) continue;

                    try {
                        TagLoader tagLoader = new TagLoader(tmp, new String[]
                                {
                                        url, String.valueOf(tmpZoomLevel), String.valueOf(tileNumber)
                                });
                        fixThreadPool.execute(tagLoader);

                        // cancel the current one before it finish
                        if (tmp.tagLoader != null) tmp.tagLoader.cancel();

                        // Set only after execute() returned. If it throws, the flag stays false
                        // and the tile is requested again next frame.
                        tmp.isDownloaded = true;
                        tmp.tagLoader = tagLoader;
                    } catch (Exception e) {
                        LDLog.log(5, "download tag", "error downloading tags: " + e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Runs on its own thread while holding tileTagDict, so drawTag blocks until the clear
     * finishes.
     */
    private void clearAllTag() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (tileTagDict) {
                    for (int zoomlevel : tileTagDict.keySet()) {
                        for (long tileNumber : tileTagDict.get(zoomlevel).keySet()) {
                            TileTag tmp = tileTagDict.get(zoomlevel).get(tileNumber);
                            if (tmp != null) tmp.clear("*");
                        }
                    }
                    tileTagDict.clear();
                }
            }
        }
        ).start();
    }

    /**
     * Cancels loaders at every zoom except currentZoomlevel. The entries and their isDownloaded
     * flags are kept.
     */
    private void cancelDownloadTag(final int currentZoomlevel) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (tileTagDict) {
                    for (int zoomlevel : tileTagDict.keySet()) {
                        if (zoomlevel == currentZoomlevel) continue;
                        for (long tileNumber : tileTagDict.get(zoomlevel).keySet()) {
                            TileTag tmp = tileTagDict.get(zoomlevel).get(tileNumber);
                            if (tmp != null && tmp.tagLoader != null) tmp.tagLoader.cancel();
                        }
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Draws with mTranslateMatrix, so the frame's matrix must already be built.
     */
    private void drawLine(float[] mvpMatrix) {
        if ((overlaysVisibility & 2) == 0) return;
        synchronized (lineDict) {
            if (!VALID_LINE_WEIGHT_ORDER) {
                LDLog.log(2, "draw line", "recalculate line order");
                Collections.sort(lineDict, lineWeightSort);
                VALID_LINE_WEIGHT_ORDER = true;
            }
        }

        Line border;
        for (Line line : lineDict) {
            // The border goes first so the line itself is painted over it.
            if (line.isDrawBound()) {
                border = line.getLineBound();
                border.setColor(borderColor);
                border.setWidth(2);
                drawLine(border, mTranslateMatrix);
            }
            drawLine(line, mTranslateMatrix);
        }
    }

    private void drawScale(float[] mvpMatrix) {
        if (!isDrawScaleBar) return;

        if (scaleBar != null) {
            preDrawFixObject();
            scaleBar.drawElements(mvpMatrix);

            if (newScaleLabel != null) {
                changeScaleBarLabel(newScaleLabel);
                newScaleLabel = null;
                scaleLabel.drawElements(mvpMatrix);
            } else {
                scaleLabel.drawElements(mvpMatrix);
            }

        } else {
            // On the first call this only computes the bar, so nothing appears until the next
            // frame.
            calculateScaleBarDimension(false);
        }
    }

    private void drawCrossSign(float[] mvpMatrix) {
        if (drawCrossSign) {
            preDrawFixObject();
            crossSign.drawElements(mvpMatrix);
            postDrawFixObject();
        }
    }

    private void drawMapBackground(float[] mvpMatrix) {
        if (!isLoadMapBackground) return;

        // android.opengl.Matrix post-multiplies, so vertices are translated first, then rotated
        // about z, tilted about x, and finally scaled.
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

    private void drawBackground(int zoomLevel) {
        // Zoom 20 is the reference scale. Example: zoom 18 and scale 0.5 give additionalScale =
        // 0.5 * 4 = 2.
        additionalScale = scale * (1 << (20 - zoomLevel));
        // Tiles per side at this zoom. Zoom 2 gives 4, so valid tile numbers are 0..15.
        squar = 1 << zoomLevel;
        // First visible column and row, clamped at 0.
        left = (long) Math.max(0, (mapMinX - (xTranslate - (MAP_OFFSET_X - 50)) / (1 << (20 - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        top = (long) Math.max(0, -(mapMinY - (yTranslate + (MAP_OFFSET_Y - 50)) / (1 << (20 - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        // mapMinX is the negative half of the view width. Example: mapMinX = -540, TILE_RESOLUTION
        // = 256, additionalScale = 1 gives ceil(4.22) + 1 = 6 columns; the +1 covers a partly
        // visible tile. Capped at squar.
        numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, squar);
        numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, squar);

        // get a list of tile number need to be rendered
        tileLocation = new long[numHeightTile][numWidthTile];
        for (int i = 0; i < numHeightTile; i++) {
            for (int j = 0; j < numWidthTile; j++) {
                // Row-major numbering. Example: zoom 2, row 1, column 3 gives 1 * 4 + 3 = 7.
                tileNumber = (top + i) * squar + (left + j);
                if (tileNumber > squar * squar - 1 || tileNumber < 0) continue;
                drawBackgroundTilesInLineOrder(zoomLevel);
                tileLocation[i][j] = tileNumber;
            }
        }
    }

    private void drawMap(float[] mvpMatrix) {
        // When the background pass ran, it already built the matrices for this frame.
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

        // Visibility flags are reset before drawing, so removeInvisibleTile acts only on tiles not
        // drawn this frame.
        clearTileVisibleFlag();

        // draw other zoom
        drawOtherZoom(zoomLevel, previousZoomLevel <= zoomLevel);

        // draw current zoom
        drawCurrentZoom(zoomLevel, layerDict);

        // Runs after the current zoom is drawn, so the tiles that cover others are already known.
        removeCoveredTile(zoomLevel);
        removeInvisibleTile(false);
    }

    private void drawCurrentZoom(final int zoomLevel, List<Layer> layerList) {
        glPreDrawTiles();

        additionalScale = scale * (1 << (20 - zoomLevel));
        squar = 1 << zoomLevel;
        left = (long) Math.max(0, (mapMinX - (xTranslate - (MAP_OFFSET_X - 50)) / (1 << (20 - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        top = (long) Math.max(0, -(mapMinY - (yTranslate + (MAP_OFFSET_Y - 50)) / (1 << (20 - zoomLevel)) * additionalScale) / (float) (TILE_RESOLUTION * additionalScale));
        numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, squar);
        numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / (float) TILE_RESOLUTION / additionalScale) + 1, squar);

        // Reports the grid size only when it changes, not every frame.
        if (currentRenderedTileCount != numWidthTile * numHeightTile) {
            currentRenderedTileCount = numWidthTile * numHeightTile;
            if (listener != null) message(numWidthTile + "x" + numHeightTile + "=" + currentRenderedTileCount, 1);
        }

        // get a list of tile number need to be rendered
        tileLocation = new long[numHeightTile][numWidthTile];
        for (int i = 0; i < numHeightTile; i++) {
            for (int j = 0; j < numWidthTile; j++) {
                tileNumber = (top + i) * squar + (left + j);
                if (tileNumber > squar * squar - 1 || tileNumber < 0) continue;
                tileLocation[i][j] = tileNumber;
            }
        }

        drawTilesFromCenter(zoomLevel, layerList);
        cancelLoadTextureInvisibleTile();
        glPostDrawTiles();
    }

    private void drawTheWholeMap(List<Layer> layerList) {
        glPreDrawTiles();
        squar = 1 << zoomLevel;
        // Visits all 4^zoom tiles, creating missing ones; tileDict must already hold a map for
        // zoomLevel.
        for (int i = 0; i < squar; i++) {
            for (int j = 0; j < squar; j++) {
                long tileNumber = i * squar + j;
                if (tileDict.get(zoomLevel).get(tileNumber) == null) tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel, tileNumber));
                tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
                tileDict.get(zoomLevel).get(tileNumber).draw(this.context, false, false);
            }
        }
        glPostDrawTiles();
    }

    private void drawPin(float[] mvpMatrix) {
        if ((overlaysVisibility & 1) == 0) return;

        // current zoom out of pin visibility range
        if (zoomLevel < minPinZoom || zoomLevel > maxPinZoom) return;

        synchronized (pinDict) {
            // re-calculate pin order
            if (!VALID_PIN_WEIGHT_ORDER) {
                LDLog.log(2, "pin", "Re-calculate pins order.");
                Collections.sort(pinDict, pinWeightSort);
                VALID_PIN_WEIGHT_ORDER = true;
            }

            // Reused across frames and refilled under the pinDict lock.
            toBeShowedPin.clear();

            preDrawPin();
            for (MapPin mp : pinDict) {
                // check min and max zoom for showing pin
                if (mp.pin.getMinZoom() > zoomLevel || mp.pin.getMaxZoom() < zoomLevel) continue;

                // check whether pin needs to be shown (depending on its visibiltiy & its x,y)
                float tmpX = (mapMinX - mp.halfWidth * 2) / scale;
                float tmpY = (mapMinY + mp.halfHeight * 2) / scale;
                // The view bounds are widened by a full pin width and height, so a pin partly on
                // screen is still drawn. Pins outside are cleared.
                if (xTranslate - tmpX <= mp.tx || xTranslate + tmpX >= mp.tx || yTranslate - tmpY >= mp.ty || yTranslate + tmpY <= mp.ty) {
                    mp.clearPin(true);
                    continue;
                }
                toBeShowedPin.add(mp);
            }
        }

        message("Pin=" + toBeShowedPin.size(), 3);

        GLES20.glUniform4fv(mColorHandle, 1, whiteColor, 0);
        // All pin bodies are drawn before any popup, so popups lie over every pin.
        for (MapPin mapPin : toBeShowedPin) mapPin.drawElement(mvpMatrix);
        for (MapPin mapPin : toBeShowedPin) mapPin.drawElementPopup(mvpMatrix);
        postDrawPin();
    }

    private void postDrawPin() {
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    private void preDrawPin() {
        GLES20.glUseProgram(mProgram);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mCubeTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // GL_ONE source factor is premultiplied-alpha blending. Stride 2 * 4 means two 4-byte
        // floats per vertex.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void preDraw3DPin() {
        GLES20.glUseProgram(mProgram);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Uses straight-alpha blending and leaves the texture coordinate pointer as set by the
        // caller.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void postDraw3DPin() {
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    private void preDrawFixObject() {
        GLES20.glUseProgram(simpleMProgram);
        GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
    }

    private void postDrawFixObject() {
        GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
    }

    private int startX;
    private int startY;
    private short step;
    private short stepCount;
    private short tmpStep;
    private short type;
    private short count;

    /**
     * Run lengths are 1, 1, 2, 2, 3, 3… because step grows after every second turn. From the
     * center the walk goes right 1, down 1, left 2, up 2, right 3…
     */
    private void drawTilesFromCenter(int zoomLevel, List<Layer> layerList) {
        // walk the visible tiles in a spiral (right, down, left, up) with growing
        // run lengths, so the tiles near the center are drawn first

        // start from the center
        startX = (numWidthTile - 1) / 2;
        // Example: a 4 x 3 grid starts at column 1, row 1.
        startY = (numHeightTile - 1) / 2;

        stepCount = 0;
        count = 0;
        type = 1;
        tmpStep = 1;
        step = 1;
        long tmp = (numWidthTile * numHeightTile);
        synchronized (tileDict) {
            // Only cells inside the grid are counted. The spiral keeps walking past the edges
            // until every cell has been drawn.
            while (count < tmp) {

                if (startX >= 0 && startY >= 0 && startX < numWidthTile && startY < numHeightTile) {
                    tileNumber = tileLocation[startY][startX];
                    if (tileDict.get(zoomLevel).get(tileNumber) == null) tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel, tileNumber));
                    tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
                    tileDict.get(zoomLevel).get(tileNumber).draw(this.context, false, false);
                    tileDict.get(zoomLevel).get(tileNumber).tile_status = 1;
                    count++;
                }

                // direction of drawing
                if (type % 4 == 1) startX++;
                else if (type % 4 == 2) startY++;
                else if (type % 4 == 3) startX--;
                else if (type % 4 == 0) startY--;

                tmpStep--;
                // type cycles 1 to 4, mapping to right, down, left, up.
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
     * Reads the field tileNumber, which the caller must set first.
     */
    private void drawTilesInLineOrder(int zoomLevel, List<Layer> layerList) {
        if (tileDict.get(zoomLevel).get(tileNumber) == null) tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel, tileNumber));
        tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
        tileDict.get(zoomLevel).get(tileNumber).draw(this.context, false, false);
    }
}
