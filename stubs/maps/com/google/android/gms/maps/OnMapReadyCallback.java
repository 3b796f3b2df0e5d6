// Stand-in for Google Maps (not the real library, which needs the Play services app): see README.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
