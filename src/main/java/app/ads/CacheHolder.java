/*
 * Lazily creates one shared LruCache, with a maximum size of 5 * 1024 * 1024, on the first
 * getInstance call and hands that same cache to every caller.
 */
package app.ads;

import android.util.LruCache;

public class CacheHolder {
    private static CacheHolder instance;
    private LruCache cache;

    private CacheHolder() {
        // Cache limited to 5 MB
        cache = new LruCache(5 * 1024 * 1024);
    }

    public static CacheHolder getInstance() {
        if (instance == null) {
            instance = new CacheHolder();
        }
        return instance;
    }

    public LruCache getCache() {
        return cache;
    }
}
