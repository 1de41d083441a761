// Stand-in for LibVLC's Util (the LibVLC Java classes and their native library are not served
// here): hands out the one shared LibVLC player.
package org.videolan.libvlc;

import android.os.Build;

public class Util {
    private static LibVLC instance;

    public static synchronized LibVLC getLibVlcInstance() throws LibVlcException {
        if (instance == null) {
            // Never fails here, unlike LibVLC's.
            instance = new LibVLC();
        }
        return instance;
    }

    /**
     * True on Android 4.0 (Ice Cream Sandwich) and later.
     */
    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
