// Stand-in for Google Maps (not the real library, which needs the Play services app): see README.
package com.google.android.gms.maps;

import android.util.Log;

/** The map's gesture switches; the stand-in logs what it is told. */
public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        Log.i(GoogleMap.TAG, "setAllGesturesEnabled " + enabled);
    }
}
