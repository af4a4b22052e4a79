/* Stand-in for Google Maps (a renderer backed by Google Play services, which no machine here has):
 * a marker logs its title and position. */
package com.google.android.gms.maps.model;

import android.util.Log;

public final class Marker {
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        Log.i("GoogleMap", "marker " + title + " at " + position);
    }
}
