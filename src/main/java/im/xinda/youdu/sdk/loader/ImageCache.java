/*
 * Holds decoded bitmaps in an LRU cache keyed by URL, with the size limit counted in bytes.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class ImageCache {

    private final LruCache<String, Bitmap> cache;

    ImageCache(int capacity) {

        int maxSize = capacity;
        cache = new LruCache<String, Bitmap>(maxSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts the bitmap's bytes plus two bytes per key character. For example, a
                // 100x100 ARGB_8888 bitmap under a 30-character key counts 40000 + 60 = 40060.
                return value.getByteCount() + key.length() * 2;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }

        };

    }

    protected synchronized void remove(String url) {
        cache.remove(url);
    }

    protected synchronized void put(String url, Bitmap bitmap) {
        // A null URL or bitmap is ignored.
        if (url == null || bitmap == null)
            return;

        cache.put(url, bitmap);
    }

    protected Bitmap get(String url) {
        Bitmap cachedBitmap = cache.get(url);
        // A recycled bitmap can't be drawn, so it is dropped and treated as a miss.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            return cachedBitmap;
        } else {
            remove(url);
            return null;
        }

    }

    public String toString() {
        return cache.toString();
    };

    public int size() {
        return cache.size();
    }

    public synchronized void clear() {
        cache.evictAll();
        System.runFinalization();
    }

    public synchronized void clear(int percentOfClean) {

        if (percentOfClean < 0 || percentOfClean > 100)
            return;
        // maxSize is divided by 100 first, so the target is rounded down: maxSize 1050 with 30
        // percent gives 10 * 70 = 700. Percentages outside 0–100 do nothing.
        cache.trimToSize(cache.maxSize() / 100 * (100 - percentOfClean));
        System.runFinalization();
    }

    public void resize(int capacity) {
        cache.resize(capacity);
    }

}
