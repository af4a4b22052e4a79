/* Stand-in for Google Maps (a renderer backed by Google Play services, which no machine here has):
 * only the members the app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
