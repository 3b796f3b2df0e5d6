// Stand-in for Google Maps (not the real library, which needs the Play services app): see README.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.LatLng;

/**
 * A map that draws nothing: it keeps its camera, type and lines, and logs every call with the tag
 * "GoogleMap", so that a run shows what the map was asked to do.
 */
public final class GoogleMap {
    static final String TAG = "GoogleMap";
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener onMapClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    GoogleMap() {
    }

    /** Moves the camera, then calls the callback's onFinish after the duration, on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = update.position;
        Log.i(TAG, "animateCamera " + camera + " duration=" + durationMs);
        if (callback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            }, durationMs);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
        Log.i(TAG, "setMapType " + type);
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void clear() {
        Log.i(TAG, "clear");
    }

    public void addPolyline(PolylineOptions options) {
        Log.i(TAG, "addPolyline " + options);
    }

    /** A tap on the map's view: the listener gets the camera target. */
    void click() {
        Log.i(TAG, "click " + camera.target);
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(camera.target);
    }
}
