/* Stand-in for Google Maps (a renderer backed by Google Play services, which no machine here has):
 * the map logs each marker and camera move instead of drawing them. */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    static final String TAG = "GoogleMap";

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options.getPosition());
    }

    public void moveCamera(CameraUpdate update) {
        Log.i(TAG, "camera " + update.target + " zoom " + update.zoom);
    }
}
