/*
 * Thin wrapper over androidx LruCache with no sizeOf override, so each entry counts 1 and size is
 * the most entries kept before least recently used ones are evicted.
 */
package im.xinda.youdu.sdk.utils;

import androidx.collection.LruCache;

public class InfoCache<K, V> {
    private final LruCache<K, V> cache;
    private final int infoSize;

    public InfoCache(int size) {
        infoSize = size;
        cache = new LruCache<>(size);
    }

    public void put(final K key, final V value) {
        cache.put(key, value);
    }

    public void remove(final K key){
        cache.remove(key);
    }

    public V get(final K key) {
        V value = cache.get(key);
        if (value == null) {
            cache.remove(key);
        }
        return value;
    }

    public void clear() {
        cache.evictAll();
    }

    /**
     * Trims to a percentage of the maximum; integer division runs first, so a maximum of 250 at 40
     * percent keeps (250/100)*40 = 80 entries.
     */
    public void clear(int percent) {
        cache.trimToSize((cache.maxSize() / 100) * percent);
    }

    public void resize(int size) {
        cache.resize(size);
    }
}
