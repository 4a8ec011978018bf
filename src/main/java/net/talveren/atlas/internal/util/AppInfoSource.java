/*
 * Builds a user agent string from the Android release and the device model.
 */
package net.talveren.atlas.internal.util;

import android.os.Build;

public class AppInfoSource {
    /**
     * Never null, e.g. "Atlas (Android 15; Pixel 8)".
     */
    public static String getUserAgent() {
        return String.format("Atlas (Android %s; %s)", Build.VERSION.RELEASE, Build.MODEL);
    }
}
