package app.ads;

/**
 * Lazily created singleton, so every caller shares the same cache.
 */
public class CacheHolder {
    private static CacheHolder instance;
    private p.e_2 cache;

    private CacheHolder() {
        // Cache limited to 5 MB
        cache = new p.e_2(5 * 1024 * 1024);
    }

    public static CacheHolder getInstance() {
        if (instance == null) {
            instance = new CacheHolder();
        }
        return instance;
    }

    public p.e_2 getCache() {
        return cache;
    }
}
