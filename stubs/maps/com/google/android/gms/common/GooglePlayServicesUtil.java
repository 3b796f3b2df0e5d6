// Stand-in for Play services (not the real library, which needs the Play services app): see README.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** As the real one answers where the Play services app is missing: no licence text. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
