// Stand-in de com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK, Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
