package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.widget.Toast;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class Map implements IRequestRender, SensorEventListener {
    private static int TILE_RESOLUTION;
    private static int TOUCHPADDING_AREA;
    private static long MAP_OFFSET_Y;
    protected int zoomLevel;
    protected float xTranslate;
    protected float yTranslate;
    private float mapMinX;
    private float mapMinY;
    private int mapWidth;
    private int mapHeight;
    protected float scale;
    protected float rotate;
    private int screenOffsetX = 0;
    private int screenOffsetY = 0;
    private String newScaleLabel;
    private int scaleLabelTextureName;
    private String currentScaleLabel;
    private int currentScaleBarWidth;
    private float scaleBarPaddingX;
    private float scaleBarPaddingY;
    private float[] targetScaleBarColor;
    private boolean doFadeInWhenCreateScaleBar;
    private float fadeStepWhenCreateScaleBar;
    private float scaleBarLineWidth = 1.0f;
    private boolean scaleBarTextBold = true;
    private int scaleBarTextSize = 15;
    private List<MapPin> pinDict;
    private FixObject crossSign;
    private FixObject scaleBar;
    private FixImageObject scaleLabel;
    private List<Line> lineDict;
    private IClickListener clickListener;
    private Context context;
    private float density;
    private long maxTileResolution;
    private long tileMaxPixelLength;
    private List<MapPin> pinList;
    private List<MapPin> targetPins;

    // Total size in bytes of all files below the given directory
    private static long dirSize(File dir) {
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            for (File f : fileList) {
                if (f.isDirectory()) {
                    // Descends into subdirectories so nested files are counted.
                    result += dirSize(f);
                } else {
                    result += f.length();
                }
            }
            return result;
        }
        // A directory that does not exist counts as 0 bytes.
        return 0;
    }

    public void setCrossSignColor(float[] color) {
        crossSign.setColor(color);
    }

    private void repaintScaleBar(int baseWidth, String scaleBarLabel, boolean forceRerender) {
        // && binds tighter than ||, so forceRerender always repaints; otherwise a repaint needs
        // both map bounds to be non-zero and a bar width that differs from the last one drawn.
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
            // Six ticks sit at i * barSpace, so the last tick's right edge lands exactly on
            // baseOriginX + baseWidth. For example, baseWidth 200 and barWidth 2 give barSpace
            // 39.6, and the last tick spans 198 to 200.
            float barSpace = (baseWidth - barWidth) / 5.0f;

            // Horizontal base line of the scale bar
            float[] scaleBarVertextBase = {
                    baseOriginX, baseOriginY + barWidth, 0.0f,
                    baseOriginX, baseOriginY + 0.0f, 0.0f,
                    baseOriginX + baseWidth, baseOriginY + 0.0f, 0.0f,
                    baseOriginX + baseWidth, baseOriginY + barWidth, 0.0f };

            // Vertical ticks; the first and last ones are taller
            float[][] scaleBarVertextBar = new float[6][];
            for (int i = 0; i < scaleBarVertextBar.length; i++) {
                float barHeight = barShortHeight;
                if (i == 0 || i == 5) {
                    barHeight = barTallHeight;
                }
                scaleBarVertextBar[i] = new float[] {
                        baseOriginX + i * barSpace, baseOriginY + barWidth + barHeight, 0.0f,
                        baseOriginX + i * barSpace, baseOriginY + barWidth + 0.0f, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth + 0.0f, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth + barHeight, 0.0f };
            }

            // Slot 0 holds the base line and slots 1 to 6 hold the ticks.
            FloatBuffer[] scaleBarVertexBuffer = new FloatBuffer[1 + scaleBarVertextBar.length];
            // GL reads vertex data from direct buffers in native byte order, with 4 bytes per
            // float. position(0) rewinds the buffer after put has advanced it.
            scaleBarVertexBuffer[0] = ByteBuffer.allocateDirect(scaleBarVertextBase.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertextBase);
            scaleBarVertexBuffer[0].position(0);
            for (int i = 0; i < scaleBarVertextBar.length; i++) {
                scaleBarVertexBuffer[i + 1] = ByteBuffer.allocateDirect(scaleBarVertextBar[i].length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertextBar[i]);
                scaleBarVertexBuffer[i + 1].position(0);
            }

            if (scaleBar == null) {
                scaleBar = new FixObject(scaleBarVertexBuffer, null);
                scaleBar.setColor(targetScaleBarColor.clone());
            } else {
                scaleBar.setElementList(scaleBarVertexBuffer);
            }

            // This must match the bitmap size in changeScaleBarLabel. The quad is centred over the
            // bar and sits on top of the tall ticks. baseWidth / 2 is integer division.
            int scaleLabelWidth = 256;
            int scaleLabelHeight = 64;
            float[] scaleLabelLocation = {
                    baseOriginX + baseWidth / 2 - scaleLabelWidth / 2,
                    baseOriginY + barTallHeight + scaleLabelHeight, 0.0f,
                    baseOriginX + baseWidth / 2 - scaleLabelWidth / 2, baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + baseWidth / 2 + scaleLabelWidth / 2, baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + baseWidth / 2 + scaleLabelWidth / 2,
                    baseOriginY + barTallHeight + scaleLabelHeight, 0.0f };
            // Only the text is recorded here. The texture for it is made by changeScaleBarLabel.
            newScaleLabel = scaleBarLabel;
            if (scaleLabel == null) {
                // Starts with texture name 0 until a label texture has been uploaded.
                scaleLabel = new FixImageObject(0, scaleLabelLocation);
                scaleLabel.setColor(targetScaleBarColor.clone());
            } else {
                scaleLabel.setLocation(scaleLabelLocation);
            }

            // The fade-in runs only once, because the flag is cleared after the first creation.
            if (doFadeInWhenCreateScaleBar) {
                scaleBar.fadeIn(null, fadeStepWhenCreateScaleBar);
                scaleLabel.fadeIn(null, fadeStepWhenCreateScaleBar);
                doFadeInWhenCreateScaleBar = false;
            }
        }
    }

    private void changeScaleBarLabel(String label) {
        // Repeating the same label skips building and uploading the texture. Changes to text size,
        // boldness or colour therefore show only after the label text itself changes.
        if (currentScaleLabel != null && currentScaleLabel.equals(label)) {
            return;
        }
        currentScaleLabel = label;
        int scaleLabelWidth = 256;
        int scaleLabelHeight = 64;
        Bitmap bitmap = Bitmap.createBitmap(scaleLabelWidth, scaleLabelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Clears to fully transparent so that only the glyphs show on the map.
        bitmap.eraseColor(0);
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, (int) (targetScaleBarColor[0] * 255.0f), (int) (targetScaleBarColor[1] * 255.0f),
                (int) (targetScaleBarColor[2] * 255.0f));
        textPaint.setTextSize(scaleBarTextSize * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(scaleBarTextBold);
        // The text is centred horizontally in the 256x64 bitmap with its baseline at y = 55.
        canvas.drawText(label, scaleLabelWidth / 2, 55.0f, textPaint);

        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        // glGenTextures leaves 0 when it cannot allocate, and that case throws below. All GLES20
        // calls here need the GL context to be current on this thread.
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
                // scaleBar and scaleLabel are only ever created together in repaintScaleBar, so
                // this check also covers scaleLabel.
                if (scaleBar != null) {
                    scaleLabel.setTextureName(scaleLabelTextureName);
                }
            } catch (Exception e) {
                LDLog.log(4, getClass().getSimpleName(),
                        "Error while loading new texture into GL memory: " + e.getMessage());
            }
            return;
        }
        throw new RuntimeException("Error generating new texture.");
    }

    public void calculateScaleBarDimension(boolean forceRerender) {
        double cy = ((double) yTranslate + MAP_OFFSET_Y) / (maxTileResolution * TILE_RESOLUTION);
        double lat = locationYToLat(cy);
        // Pixels per metre at the current latitude
        double pxm = tileMaxPixelLength * scale / 360.0f / longitudeLength(lat);
        double m = 8E06;
        // Above 100 px per metre no round distance fits, so the label is set to "unscale" and the
        // bar is left as it was.
        if (pxm > 100.0) {
            newScaleLabel = "unscale";
            return;
        }
        // Picks the round distance m whose bar length pxm * m stays in a readable range. For
        // example, pxm 0.3 picks m = 500 and a bar of 150 * density pixels. At or below 3.125e-05
        // the default of 8E06 is kept.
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
        // The width is truncated to int. Distances under 1000 are labelled in metres and the rest
        // in whole kilometres, so 5000 becomes "5 km".
        repaintScaleBar((int) (pxm * m * density), m < 1000.0 ? (int) m + " m" : (int) (m / 1000.0) + " km",
                forceRerender);
    }

    public float getScaleBarPaddingY() {
        return scaleBarPaddingY;
    }

    public void setScaleBarPaddingY(float scaleBarPaddingY) {
        this.scaleBarPaddingY = scaleBarPaddingY;
        // Forces a repaint because the bar's width is unchanged while its position has moved.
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

    public void setScaleBarColor(int color) {
        // Converts ARGB packed in an int into RGBA floats. For example, 0x80FF0000 gives {1, 0, 0,
        // 0.502}. The & 0xff masks the sign bits that >> 24 brings in.
        setScaleBarColor(new float[] { (color >> 16 & 0xff) / 255.0f, (color >> 8 & 0xff) / 255.0f,
                (color & 0xff) / 255.0f, (color >> 24 & 0xff) / 255.0f });
    }

    public void setScaleBarColor(float[] color) {
        // Clones are kept so the caller's array is never shared. The target colour is applied
        // later when the bar is first created, and its RGB also tints the label text.
        targetScaleBarColor = color.clone();
        if (scaleBar != null) {
            scaleBar.setColor(color.clone());
            scaleLabel.setColor(color.clone());
            calculateScaleBarDimension(true);
            requestRender("setScaleBarColor");
        }
    }

    public float[] getScaleBarColor() {
        if (scaleBar == null) {
            LDLog.log(4, "scale bar", "No scale bar is created yet, show scale bar first.");
            // Returns null until the scale bar has been created.
            return null;
        }
        return scaleBar.getColor();
    }

    public float getScaleBarLineWidth() {
        return scaleBarLineWidth;
    }

    public void setScaleBarLineWidth(float scaleBarLineWidth) {
        // Triggers no repaint, so the new width shows only at the next forced or width-changing
        // repaint.
        this.scaleBarLineWidth = scaleBarLineWidth;
    }

    public boolean isScaleBarTextBold() {
        return scaleBarTextBold;
    }

    public void setScaleBarTextBold(boolean scaleBarTextBold) {
        this.scaleBarTextBold = scaleBarTextBold;
    }

    public int getScaleBarTextSize() {
        return scaleBarTextSize;
    }

    public void setScaleBarTextSize(int scaleBarTextSize) {
        this.scaleBarTextSize = scaleBarTextSize;
    }

    protected void clickOnMap(MotionEvent e) {
        PointF touchCxy = translateToCxy(getTouchTranslate(
                new PointF(e.getX(), e.getY())));
        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);

        // Order of precedence: an open popup first, then pins, then lines, and only then the plain
        // map click.
        if (getPinVisibility()) {
            if (checkPopupUpClick(e)) {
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
            clickListener.onClick(new MapLocation(lon, lat), 0);
    }

    private boolean clickPin(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            // pinList is a shared field, so it is cleared first to drop the hits from the previous
            // click.
            pinList.clear();
            synchronized (pinDict) {
                for (MapPin mp : pinDict) {
                    // Only pins visible at the current zoom, with both bounds inclusive, can be
                    // clicked.
                    if (mp.pin.getMinZoom() <= zoomLevel && mp.pin.getMaxZoom() >= zoomLevel) {
                        int xPinPx = mapWidth / 2
                                + (int) distanceInTranslateToPx(xTranslate, mp.tx);
                        // The arguments are swapped relative to the x line because the translate y
                        // axis runs opposite to screen y.
                        int yPinPx = mapHeight / 2
                                + (int) distanceInTranslateToPx(mp.ty, yTranslate);
                        float minPinX, maxPinx, minPinY, maxPinY;
                        // Under rotation the hit box grows to the rotated pin's bounding box. For
                        // example, width w and height h at rotate r give w·cos r + h·sin r across.
                        if (rotate != 0) {
                            float newW = (float) (mp.halfWidth * 2 * Math.cos(Math.toRadians(rotate)) + mp.halfHeight * 2
                                    * Math.sin(Math.toRadians(rotate)));
                            float newH = (float) (mp.halfWidth * 2 * Math.sin(Math.toRadians(rotate)) + mp.halfHeight * 2
                                    * Math.cos(Math.toRadians(rotate)));
                            // The anchor offset moves the box by a fraction of the pin's real
                            // size. It is subtracted on x and added on y because screen y grows
                            // downward.
                            minPinX = xPinPx - newW / 2 - mp.pin.offset.x
                                    * mp.pin.realWidth;
                            maxPinx = minPinX + newW;
                            minPinY = yPinPx - newH / 2 + mp.pin.offset.y
                                    * mp.pin.realHeight;
                            maxPinY = minPinY + newH;
                        } else {
                            minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x
                                    * mp.pin.realWidth;
                            maxPinx = minPinX + mp.halfWidth * 2;
                            minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y
                                    * mp.pin.realHeight;
                            maxPinY = minPinY + mp.halfHeight * 2;
                        }
                        // Each side of the box is widened by TOUCHPADDING_AREA so small pins stay
                        // easy to hit.
                        if (e.getX() + TOUCHPADDING_AREA > minPinX
                                && e.getX() - TOUCHPADDING_AREA < maxPinx
                                && e.getY() + TOUCHPADDING_AREA > minPinY
                                && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            pinList.add(mp);
                        }
                    }
                }
            }
            if (pinList.size() != 0) {
                // Sorts ascending by weight by swapping through add and remove, which keeps the
                // list size unchanged. Index 0 therefore holds the lowest weight, and that pin
                // wins the click.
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
                // Pins with neither a listener nor a popup cannot take the click. If none are
                // left, clickOnMap goes on to test lines.
                if (targetPins.size() == 0) {
                    return false;
                }
                MapPin bestPin = targetPins.get(0);
                targetPins.remove(bestPin);
                Pin[] otherPins = new Pin[targetPins.size()];
                for (int i = 0; i < otherPins.length; i++) {
                    otherPins[i] = targetPins.get(i).pin;
                }
                // A click handler that returns false lets the pin's popup toggle instead. If there
                // is no popup, the click is not consumed and falls through to lines and the map.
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
                        // Only the line's vertices are hit-tested, not the segments between them.
                        int xPinPx = mapWidth / 2
                                + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
                        int yPinPx = mapHeight / 2
                                + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);
                        float minPinX, maxPinx, minPinY, maxPinY;
                        minPinX = xPinPx - 50;
                        maxPinx = minPinX + 100 / 2;
                        minPinY = yPinPx - 50;
                        maxPinY = minPinY + 100 / 2;
                        if (e.getX() + TOUCHPADDING_AREA > minPinX
                                && e.getX() - TOUCHPADDING_AREA < maxPinx
                                && e.getY() + TOUCHPADDING_AREA > minPinY
                                && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            lineList.add(l);
                            // One hit is enough, so each line is added at most once.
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

                // The listener's return value decides whether the click counts as consumed.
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
        // With a listener, the long-press position, tile number and zoom are passed in a Bundle.
        // Without one, a short toast is shown instead.
        if (clickListener != null) {
            Bundle data = new Bundle();
            data.putDouble("longclick_bundle_lon", lon);
            data.putDouble("longclick_bundle_lat", lat);
            data.putLong("longclick_bundle_tilenumber", tileNumber);
            data.putInt("longclick_bundle_level", zoomLevel);
            clickListener.onLongClick(data);
        } else {
            try {
                Toast.makeText(context, "SDK 0.1.8", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {

            }
        }
    }

    private boolean longClickPin(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            // This local list shadows the pinList field, so a long click leaves the click state
            // untouched.
            List<MapPin> pinList = new ArrayList<MapPin>();
            synchronized (pinDict) {
                for (MapPin mp : pinDict) {
                    int xPinPx = mapWidth / 2
                            + (int) distanceInTranslateToPx(xTranslate, mp.tx);
                    int yPinPx = mapHeight / 2
                            + (int) distanceInTranslateToPx(mp.ty, yTranslate);
                    float minPinX, maxPinx, minPinY, maxPinY;
                    minPinX = xPinPx - mp.halfWidth
                            - mp.pin.offset.x * mp.pin.realWidth;
                    maxPinx = minPinX + mp.halfWidth * 2;
                    minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y
                            * mp.pin.realHeight;
                    maxPinY = minPinY + mp.halfHeight * 2;
                    if (e.getX() + TOUCHPADDING_AREA > minPinX
                            && e.getX() - TOUCHPADDING_AREA < maxPinx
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
}
