// Stand-in of the platform: the caches; the temporary file cache keeps files in the stand-in file service.
package kd.bos.cache;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
