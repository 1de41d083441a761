// Stand-in for LibVLC's BitmapCache (the LibVLC Java classes and their native library are not
// served here): the shared in-memory bitmap cache, emptied when memory runs low.
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public void clear() {
        cache.evictAll();
    }
}
