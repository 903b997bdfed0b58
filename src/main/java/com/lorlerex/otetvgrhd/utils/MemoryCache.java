package com.lorlerex.otetvgrhd.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps in memory by key, within a byte limit. Past the limit the oldest entries are dropped
 * first. The loaders use it from their pool threads, so every method is synchronized.
 */
public class MemoryCache {

    /**
     * Insertion order, so iteration starts at the oldest entry.
     */
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>();

    private long size = 0;

    private long limit = Runtime.getRuntime().maxMemory() / 10;

    /**
     * The limit in bytes.
     */
    public synchronized void setLimit(long limit) {
        this.limit = limit;
        checkSize();
    }

    /**
     * Null when nothing is kept for the key.
     */
    public synchronized Bitmap get(String key) {
        return cache.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        Bitmap old = cache.remove(key);
        size -= getSizeInBytes(old);
        cache.put(key, bitmap);
        size += getSizeInBytes(bitmap);
        checkSize();
    }

    /**
     * Drops the oldest bitmaps until the total is within the limit.
     */
    public synchronized void checkSize() {
        Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
        while (size > limit && iterator.hasNext()) {
            Map.Entry<String, Bitmap> entry = iterator.next();
            size -= getSizeInBytes(entry.getValue());
            iterator.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private static long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null)
            return 0;
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
