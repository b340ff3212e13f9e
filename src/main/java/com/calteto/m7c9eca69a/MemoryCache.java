package com.calteto.m7c9eca69a;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by their address. A null bitmap may be put (a failed decode); get then returns null as for
 * an address never put.
 */
public class MemoryCache {
    /**
     * Synchronized because the loader's threads put while the main thread gets. Entries stay until
     * clear.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
