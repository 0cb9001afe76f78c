package com.synera.api;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Holds the camera state (translate, scale, zoom, rotation) and turns touches into pin, line and
 * popup hits. A point at translate (tx, ty) is drawn at pixel x = mapWidth/2 + (xTranslate - tx) *
 * scale and pixel y = mapHeight/2 + (ty - yTranslate) * scale.
 */
public class Map implements IRequestRender, SensorEventListener {
    private static int TILE_RESOLUTION;
    private static int TOUCHPADDING_AREA;
    private static long MAP_OFFSET_X;
    private static long MAP_OFFSET_Y;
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
    private int userMinZoomLevel = 1;
    private int userMaxZoomLevel = 20;
    protected boolean isZooming;
    private double lockX;
    private double lockY;
    protected float rotate;
    private int screenOffsetX = 0;
    private int screenOffsetY = 0;
    private int originalScreenOffsetX = 0;
    private int originalScreenOffsetY = 0;
    protected boolean canRotateCamera;
    protected boolean canRotate;
    protected boolean canTilt;
    private int squarOffset = -1;
    private MapPin openedPopupPin;
    private MapLocationManager mlm;
    private List<MapPin> pinDict;
    private List<Line> lineDict;
    private BlockingQueue<Runnable> linkedBlockingDeque;
    private ISetRenderMode renderModeListener;
    private ZoomControlListener zoomControlListener;
    private IZoomListener zoomListener;
    private IClickListener clickListener;
    private ILocationListener locationListener;
    private IStatusListener statusListener;
    private FlingRotation animationRotation;
    private long maxTileResolution;
    private List<MapPin> pinList;
    private List<MapPin> targetPins;

    /**
     * Only a line's vertices are hit-tested, not the segments between them. Each vertex gets a 50
     * px box that ends at the vertex on its right and bottom, widened by TOUCHPADDING_AREA on
     * every side. Returns false for multi-touch or when no hit line has a listener.
     */
    private boolean longClickLine(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            List<Line> lineList = new ArrayList<>();
            // The scan holds the list's monitor, so code that locks the same list cannot change it
            // meanwhile.
            synchronized (lineDict) {
                for (Line l : this.lineDict) {
                    for (MapLocation ml : l.getLocations()) {
                        PointF locationInTranslate = mapLocationToTranslate(ml);
                        int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, locationInTranslate.x);
                        int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, this.yTranslate);
                        float minPinX = xPinPx - 50;
                        float maxPinx = minPinX + 50.0F;
                        float minPinY = yPinPx - 50;
                        float maxPinY = minPinY + 50.0F;
                        if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                            lineList.add(l);
                            // One hit vertex is enough; stopping here adds each line only once.
                            break;
                        }
                    }
                }
            }

            if (lineList.size() != 0) {
                // Sorts ascending by weight, so the lowest weight wins. Each add/remove pair at i
                // and j swaps the two items and leaves the list size unchanged.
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

                // Hit lines without a listener are skipped; if none remain, the event is not
                // consumed.
                if (targetLines.size() == 0) return false;
                // The lowest-weight line is passed first, and the rest follow in weight order.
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

    /**
     * Pins are checked before lines, and lines before the map itself. The map listener is
     * notified, but false is still returned.
     */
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
            clickListener.onDoubleClick(new MapLocation(lon, lat), 2);
        }

        return false;
    }

    private boolean doubleClickPin(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            // pinList and targetPins are shared fields reused by every call, so their contents
            // hold only until the next hit test.
            pinList.clear();
            synchronized (pinDict) {
                for (MapPin mp : pinDict) {
                    int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, mp.tx);
                    int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(mp.ty, this.yTranslate);
                    // The box spans halfWidth and halfHeight around the pin pixel, shifted left by
                    // offset.x * realWidth and down by offset.y * realHeight.
                    float minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * mp.pin.realWidth;
                    float maxPinx = minPinX + (mp.halfWidth * 2);
                    float minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * mp.pin.realHeight;
                    float maxPinY = minPinY + (mp.halfHeight * 2);
                    if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                        pinList.add(mp);
                    }
                }
            }

            if (pinList.size() != 0) {
                // Same ascending swap sort as for lines: the lowest pin weight comes first.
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
                // If the pin's own handler does not consume the event, a pin with a popup toggles
                // it, but false is still returned.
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
                        float maxPinx = minPinX + 50.0F;
                        float minPinY = yPinPx - 50;
                        float maxPinY = minPinY + 50.0F;
                        if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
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

    private boolean checkPopupUpClick(MotionEvent e) {
        if (openedPopupPin != null && openedPopupPin.showPopup) {
            if (e.getPointerCount() == 1) {
                int xPinPx = this.mapWidth / 2 + (int) distanceInTranslateToPx(this.xTranslate, this.openedPopupPin.tx);
                int yPinPx = this.mapHeight / 2 + (int) distanceInTranslateToPx(this.openedPopupPin.ty, this.yTranslate);
                // The popup box is popupWidth wide around the pin's shifted x, and popupHeight
                // tall, ending 90 px above the pin's shifted y.
                float minPinX = xPinPx - (this.openedPopupPin.popupWidth / 2) - this.openedPopupPin.pin.offset.x * this.openedPopupPin.pin.realWidth;
                float maxPinX = minPinX + this.openedPopupPin.popupWidth;
                float minPinY = yPinPx - this.openedPopupPin.popupHeight + this.openedPopupPin.pin.offset.y * this.openedPopupPin.pin.realHeight - 90.0F;
                float maxPinY = minPinY + this.openedPopupPin.popupHeight;

                if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX && e.getY() + TOUCHPADDING_AREA > minPinY && e.getY() - TOUCHPADDING_AREA < maxPinY) {
                    if (this.openedPopupPin.pin.getPopup().getListener() != null) {
                        return this.openedPopupPin.pin.getPopup().getListener().onPopupClick(this.openedPopupPin.pin.getPopup(), this.openedPopupPin.pin);
                    }
                }
            }
            // This is logged whenever a popup is open, whether or not the touch hit it.
            LDLog.log(3, "click", this.openedPopupPin.toString());
        }
        return false;
    }

    private float distanceInTranslateToPx(float translate1, float translate2) {
        return (translate1 - translate2) * this.scale;
    }

    private PointF getTouchTranslate(PointF touchPoint) {
        LDLog.log(2, "map touch", this.mapWidth + ":" + this.mapHeight);
        // Inverse of the pixel mapping used by the hit tests: a touch at the view centre returns
        // the current translate.
        return new PointF(this.xTranslate - (touchPoint.x - this.mapWidth / 2f) / this.scale, this.yTranslate + (touchPoint.y - this.mapHeight / 2f) / this.scale);
    }

    private PointF translateToCxy(PointF translate) {
        // Inverse of mapLocationToTranslate when maxTileResolution equals 1024 * 1024.
        float touchCX = -(translate.x - MAP_OFFSET_X) / (maxTileResolution * TILE_RESOLUTION);
        float touchCY = (translate.y + MAP_OFFSET_Y) / (maxTileResolution * TILE_RESOLUTION);
        return new PointF(touchCX, touchCY);
    }

    public static PointF mapLocationToTranslate(MapLocation location) {

        // x is negated around MAP_OFFSET_X, so translate x falls as longitude grows.
        return new PointF((float) -((lonToLocationX(location.lon) * (1024 * 1024)) * TILE_RESOLUTION - MAP_OFFSET_X), (float) ((latToLocationY(location.lat) * (1024 * 1024)) * TILE_RESOLUTION - MAP_OFFSET_Y));
    }

    public static long locationToTileNumber(MapLocation location, int zoomLevel) {
        // Same numbering as the cx/cy overload below, with cx and cy taken from lon and lat.
        return (long) (latToLocationY(location.lat) * (1 << zoomLevel)) * (1 << zoomLevel) + (long) (lonToLocationX(location.lon) * (1 << zoomLevel));
    }

    public static long locationToTileNumber(double cx, double cy, int zoomLevel) {
        // Row-major index: row = floor(cy * 2^z), column = floor(cx * 2^z), number = row * 2^z +
        // column. For z = 2, cx = 0.6 and cy = 0.3: row 1, column 2, number 6. Inputs in [0, 1)
        // give numbers from 0 to 4^z - 1.
        return (long) (cy * (1 << zoomLevel)) * (1 << zoomLevel) + (long) (cx * (1 << zoomLevel));
    }

    private int scaleToZoomlevel(float scale, boolean floor, boolean ceil) {
        // scale is 2^(zoom - 20), so zoom = 20 + log2(scale).
        float realZoom = (float) (20 + Math.log(scale) / Math.log(2));
        int baseZoom = (int) Math.floor(realZoom);
        // floor takes precedence when both floor and ceil are set.
        if (floor) return baseZoom;
        else if (ceil) return baseZoom + 1;
        float baseScale = 1f / (1 << (20 - baseZoom));
        float ratioScale = scale / baseScale;
        // Otherwise the level is rounded in log space: more than sqrt(2) times the base scale
        // counts as the next level. For scale 0.375 the base is 18 (scale 0.25) and the ratio is
        // 1.5 > 1.414, so the result is 19.
        if (ratioScale > Math.sqrt(2)) return baseZoom + 1;
        else if (ratioScale < 1f / Math.sqrt(2)) return baseZoom - 1;
        else return baseZoom;
    }

    /**
     * Derives the drawn area from the view size. It reads defaultMapMinX/Y, so both setMapWidth
     * and setMapHeight must have run for a correct result.
     */
    protected void calculateOffset() {
        if (canTilt) {
            // Tilt adds TILE_RESOLUTION of margin on top of the original offsets.
            screenOffsetX = originalScreenOffsetX + TILE_RESOLUTION;
            screenOffsetY = originalScreenOffsetY + TILE_RESOLUTION;
            mapMinX = -mapWidth / 2 - screenOffsetX;
            mapMinY = mapHeight / 2 + screenOffsetX;
        } else if (!canRotateCamera && !canRotate) {
            screenOffsetX = originalScreenOffsetX;
            screenOffsetY = originalScreenOffsetY;
            mapMinX = defaultMapMinX - screenOffsetX;
            mapMinY = defaultMapMinY + screenOffsetY;

        } else {
            // With rotation, the area becomes a square whose half-side is the rounded-up
            // half-diagonal, so the corners stay covered at any angle. For a 1080 x 1920 view the
            // defaults are -540 and 960 and the half-diagonal is 1101.45, rounded to 1102. The
            // offsets are then 562 and 142, giving mapMinX -1102 and mapMinY 1102.
            squarOffset = (int) Math.ceil(Math.sqrt(defaultMapMinX * defaultMapMinX + defaultMapMinY * defaultMapMinY));
            // Subtracting the negated default equals squarOffset + defaultMapMinX, the
            // half-diagonal minus half the width.
            screenOffsetX = (int) (squarOffset - -defaultMapMinX);
            screenOffsetY = (int) (squarOffset - defaultMapMinY);
            mapMinY = mapHeight / 2 + screenOffsetY;
            mapMinX = -mapWidth / 2 - screenOffsetX;
        }
    }

    // Four (x, y, z) vertices of the tile's quad in translate coordinates.
    private float[] getTilePosition(long tileNumber, int zoomLevel) {
        float[] tmpTilePosition = new float[12];
        // Edge length of one tile at this zoom: 2^(20 - zoom) * TILE_RESOLUTION, so zoom 20 gives
        // TILE_RESOLUTION.
        long vertexStep = (1 << (20 - zoomLevel)) * TILE_RESOLUTION;

        int squar = 1 << zoomLevel;
        // tileNumber / squar is the row and tileNumber % squar the column, as in
        // locationToTileNumber. Rows step downward from MAP_OFFSET_Y.
        long top = MAP_OFFSET_Y + vertexStep * (-(int) (tileNumber / squar));
        long left = -MAP_OFFSET_X + vertexStep * (tileNumber % squar);
        int mod;

        // i / 3 is the vertex and i % 3 the component (x, y, z). The vertices come out as (left,
        // top), (left, top - step), (left + step, top - step) and (left + step, top), all with z =
        // 0.
        for (int i = 0; i < 12; i++) {
            mod = i % 3;
            int row = (int) Math.floor(i / 3);
            if (mod == 2) tmpTilePosition[i] = (float) 0;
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
                // The assignment records the result, and the first match ends both loops. An empty
                // array returns false.
                if (found = (j == value)) break;
            }
            if (found) return found;
        }
        return found;
    }

    protected void pan(float x, float y, boolean isUserAction) {
        // Each axis is bounded on its own: x must lie strictly between -lockX and MAP_OFFSET_X,
        // and y strictly between -MAP_OFFSET_Y and lockY. An out-of-range axis keeps its old value
        // while the other still moves.
        if (MAP_OFFSET_X > x && -lockX < x) {
            this.xTranslate = x;
        }

        if (MAP_OFFSET_Y + y > 0 && y < lockY) {
            this.yTranslate = y;
        }
        // Listeners are notified even when neither axis changed.
        if (statusListener != null) {
            statusListener.onMapStatusUpdated(getLocation(), zoomLevel, scale, "move location", isUserAction);
        }

        // A user pan cancels a pending location request when the manager reports status 1;
        // programmatic pans do not.
        if (mlm.getStatus() == 1 && isUserAction) {
            this.cancelGetCurrentLocation();
            LDLog.log(3, this.getClass().getSimpleName(), "Cancel get location!");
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
            // A still-running rotation thread is interrupted before the next one starts.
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

    /**
     * Returns the value cached by the last getLocation call.
     */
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
        // Only the hard 1..20 range is checked here, not userMinZoomLevel or userMaxZoomLevel. The
        // animated path hands off to zoomControlListener and changes no state here.
        if (newZoomLevel <= 20 && newZoomLevel >= 1) {
            if (doAnimation) return zoomControlListener.setZoom(newZoomLevel, zoomListener);

            // preZoom runs before zoomLevel changes, so it receives the old level.
            if (zoomListener != null) zoomListener.preZoom(this.zoomLevel);
            this.renderModeListener.cancelUserFling();

            previousZoomLevel = zoomLevel;
            this.zoomLevel = newZoomLevel;
            // scale = 2^(zoom - 20): zoom 20 gives 1, zoom 18 gives 0.25 and zoom 1 gives
            // 1/524288.
            this.scale = 1f / (1 << (20 - zoomLevel));

            this.clearTileVisibleFlag();
            this.cancelLoadTextureInvisibleTile();
            this.calculateScaleBarDimension(true);

            requestRender("map set zoom");

            if (this.statusListener != null) {
                if (zoomListener != null) zoomListener.postZoom(this.zoomLevel);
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
            // isZooming is set here and not cleared by this method.
            this.isZooming = true;
            this.renderModeListener.cancelUserFling();
            if (this.zoomListener != null) {
                this.zoomListener.preZoom(this.zoomLevel);
            }
            // Discards every task queued before the level changes.
            this.linkedBlockingDeque.clear();
            this.previousZoomLevel = this.zoomLevel;
            this.zoomLevel++;
            this.scale = 1f / (1 << (20 - this.zoomLevel));
            this.cancelDownloadTag(this.zoomLevel);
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
            this.scale = 1f / (1 << (20 - this.zoomLevel));
            this.cancelDownloadTag(this.zoomLevel);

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
        // The user limit can only lower the hard maximum of 20, never raise it.
        return this.zoomLevel < Math.min(20, this.userMaxZoomLevel);
    }

    public boolean canZoomOut() {
        // The user limit can only raise the hard minimum of 1, never lower it.
        return this.zoomLevel > Math.max(1, this.userMinZoomLevel);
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
        // The view is treated as centred: minY is +height/2 and minX is -width/2, and integer
        // division truncates odd sizes.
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
        // An argument below 1 is stored as given, but setZoom rejects it, so the current level is
        // kept.
        this.userMaxZoomLevel = Math.min(maxZoomLevel, 20);
        if (this.zoomLevel > maxZoomLevel) {
            this.setZoom(maxZoomLevel);
        }
        return this.userMaxZoomLevel;
    }

    public int setMinZoom(int minZoomLevel) {
        // An argument above 20 is stored as given, but setZoom rejects it, so the current level is
        // kept.
        this.userMinZoomLevel = Math.max(minZoomLevel, 1);
        if (this.zoomLevel < minZoomLevel) {
            this.setZoom(minZoomLevel);
        }
        return this.userMinZoomLevel;
    }

    public MapLocation getLocation() {
        // This also refreshes the cached cx and cy returned by getCx and getCy, which keep their
        // old values until this runs again.
        double tmp = maxTileResolution * TILE_RESOLUTION;
        this.cx = (-(double) this.xTranslate + MAP_OFFSET_X) / tmp;
        this.cy = ((double) this.yTranslate + MAP_OFFSET_Y) / tmp;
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
}
