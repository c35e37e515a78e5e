/*
 * Stand-in for the map SDK's renderer (outside code that cannot be had): a plain View that keeps a
 * centre, a zoom level and markers in layers. It draws the map and traffic tiles that TileFetcher
 * loads from the server (Web Mercator, 256-pixel tiles; map tiles are kept in a TileCache), the
 * markers above them, and tells its TTMapListener of touches, taps, double taps, long presses and
 * drags; a tap on a marker goes to the marker (TTMarker.onTap) first.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.lbs.sdk.cache.TileCache;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TTMapView extends View {
    public static final int MIN_ZOOM = 2;
    public static final int MAX_ZOOM = 18;
    private static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.0511;
    private static final ThreadPoolExecutor DOWNLOADS = executor(4);
    private static final ThreadPoolExecutor CACHE_READS = executor(1);

    private final TileCache mTileCache;
    private final Map<String, TileFetcher> mTiles = new HashMap<>();
    private final TreeMap<Integer, List<TTMarker>> mLayers = new TreeMap<>();
    private final GestureDetector mGestures;
    private TTMapListener mListener;
    private Runnable mCameraChangeListener;
    private Coordinates mCenter = new Coordinates(0, 0);
    private int mZoom = MIN_ZOOM;
    private boolean mTapEnabled = true;
    private boolean mLongPressEnabled = true;

    public TTMapView(Context context) {
        super(context);
        mTileCache = new TileCache(new File(context.getCacheDir(), "tiles"));
        mGestures = new GestureDetector(context, new Gestures());
    }

    /** Traffic tiles carry the traffic model's time, a new one each minute. */
    public static String getCurrentTMI() {
        return String.valueOf(System.currentTimeMillis() / 60000);
    }

    public void setListener(TTMapListener listener) {
        mListener = listener;
    }

    /** Runs after each change of the centre or the zoom. */
    public void setCameraChangeListener(Runnable cameraChangeListener) {
        mCameraChangeListener = cameraChangeListener;
    }

    public void setTapEnabled(boolean tapEnabled) {
        mTapEnabled = tapEnabled;
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        mLongPressEnabled = longPressEnabled;
    }

    public Coordinates getCenter() {
        return mCenter;
    }

    public void setCenter(Coordinates center) {
        mCenter = new Coordinates(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, center.getLat())),
                ((center.getLon() + 540) % 360) - 180);
        cameraChanged();
    }

    public int getZoom() {
        return mZoom;
    }

    public void setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        cameraChanged();
    }

    /** Where the position lies on this view, in pixels. */
    public SDKUtils.PointDouble toScreen(Coordinates position) {
        double scale = worldSize();
        return new SDKUtils.PointDouble(getWidth() / 2.0 + (x(position.getLon()) - x(mCenter.getLon())) * scale,
                getHeight() / 2.0 + (y(position.getLat()) - y(mCenter.getLat())) * scale);
    }

    /** The position shown at a point of this view. */
    public Coordinates fromScreen(double screenX, double screenY) {
        double scale = worldSize();
        double x = x(mCenter.getLon()) + (screenX - getWidth() / 2.0) / scale;
        double y = y(mCenter.getLat()) + (screenY - getHeight() / 2.0) / scale;
        return new Coordinates(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public void addMarker(TTMarker marker, int layer) {
        List<TTMarker> markers = mLayers.get(layer);
        if (markers == null) {
            markers = new ArrayList<>();
            mLayers.put(layer, markers);
        }
        markers.add(marker);
        invalidate();
    }

    public void removeMarker(TTMarker marker) {
        for (List<TTMarker> markers : mLayers.values()) {
            markers.remove(marker);
        }
        invalidate();
    }

    /** Fills the list with the markers of the layer, in the order they were added. */
    public void populateArrayOfMarkers(ArrayList<TTMarker> markers, int layer) {
        markers.clear();
        if (mLayers.containsKey(layer)) {
            markers.addAll(mLayers.get(layer));
        }
    }

    /** Redraws from any thread, as a tile arrives. */
    public void forceRepaint() {
        postInvalidate();
    }

    /** Lets go of the tiles held in memory; they come back from the cache or the server. */
    public void trimCache() {
        for (TileFetcher tile : mTiles.values()) {
            tile.release();
        }
        mTiles.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tiles = 1 << mZoom;
        double left = x(mCenter.getLon()) * worldSize() - getWidth() / 2.0;
        double top = y(mCenter.getLat()) * worldSize() - getHeight() / 2.0;
        Map<String, TileFetcher> shown = new HashMap<>();
        for (int tileY = (int) Math.floor(top / TILE_SIZE); tileY * TILE_SIZE < top + getHeight(); tileY++) {
            for (int tileX = (int) Math.floor(left / TILE_SIZE); tileX * TILE_SIZE < left + getWidth(); tileX++) {
                if (tileY < 0 || tileY >= tiles) {
                    continue;
                }
                int x = ((tileX % tiles) + tiles) % tiles;
                Rect place = new Rect((int) Math.round(tileX * TILE_SIZE - left), (int) Math.round(tileY * TILE_SIZE - top),
                        0, 0);
                place.right = place.left + TILE_SIZE;
                place.bottom = place.top + TILE_SIZE;
                Bitmap map = tile(shown, TileFetcher.MAP_TILE, x, tileY).getImage();
                canvas.drawBitmap(map != null ? map : TileFetcher.getDefaultTile(false), null, place, null);
                Bitmap traffic = tile(shown, TileFetcher.TRAFFIC_TILE, x, tileY).getImage();
                if (traffic != null) {
                    canvas.drawBitmap(traffic, null, place, null);
                }
            }
        }
        for (TileFetcher hidden : mTiles.values()) {
            if (!shown.containsValue(hidden)) {
                hidden.release();
            }
        }
        mTiles.clear();
        mTiles.putAll(shown);
        for (List<TTMarker> markers : mLayers.values()) {
            for (TTMarker marker : markers) {
                Drawable icon = marker.getIcon();
                if (icon != null) {
                    icon.setBounds(bounds(marker));
                    icon.draw(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void cameraChanged() {
        invalidate();
        if (mCameraChangeListener != null) {
            mCameraChangeListener.run();
        }
    }

    private TileFetcher tile(Map<String, TileFetcher> shown, String type, int x, int y) {
        String key = type + "/" + mZoom + "/" + x + "/" + y;
        TileFetcher tile = mTiles.get(key);
        if (tile == null) {
            // Traffic changes, so its tiles are not cached; TileCache keys do not name the type.
            tile = new TileFetcher(this, type, x, y, mZoom, TileFetcher.MAP_TILE.equals(type) ? mTileCache : null,
                    DOWNLOADS, CACHE_READS);
        }
        shown.put(key, tile);
        return tile;
    }

    private Rect bounds(TTMarker marker) {
        Drawable icon = marker.getIcon();
        SDKUtils.PointDouble point = toScreen(marker.getLocation());
        int left = (int) Math.round(point.x - marker.getOffset().x * icon.getIntrinsicWidth());
        int top = (int) Math.round(point.y - marker.getOffset().y * icon.getIntrinsicHeight());
        return new Rect(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
    }

    private TTMarker markerAt(int x, int y) {
        for (List<TTMarker> markers : mLayers.descendingMap().values()) {
            for (int i = markers.size() - 1; i >= 0; i--) {
                TTMarker marker = markers.get(i);
                if (marker.getIcon() != null && bounds(marker).contains(x, y)) {
                    return marker;
                }
            }
        }
        return null;
    }

    private double worldSize() {
        return (double) TILE_SIZE * (1 << mZoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static ThreadPoolExecutor executor(int threads) {
        return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                task -> {
                    Thread thread = new Thread(task, "TileFetcher");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            if (mListener != null) {
                mListener.onMapTouched(event, new Point((int) event.getX(), (int) event.getY()));
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!mTapEnabled) {
                return false;
            }
            TTMarker marker = markerAt((int) event.getX(), (int) event.getY());
            if ((marker == null || !marker.onTap()) && mListener != null) {
                mListener.onSingleTap(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean onDoubleTap(MotionEvent event) {
            setZoom(mZoom + 1);
            if (mListener != null) {
                mListener.onDoubleTap(fromScreen(event.getX(), event.getY()));
                mListener.onMapZoom();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (mLongPressEnabled && mListener != null) {
                mListener.onLongPress(fromScreen(event.getX(), event.getY()));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean onScroll(MotionEvent start, MotionEvent event, float distanceX, float distanceY) {
            setCenter(fromScreen(getWidth() / 2.0 + distanceX, getHeight() / 2.0 + distanceY));
            if (mListener != null) {
                mListener.onScroll();
                mListener.onMapMove();
            }
            return true;
        }
    }
}
