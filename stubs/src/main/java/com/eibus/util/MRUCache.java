// Stand-in for the host platform's MRU cache: a fixed-size map that evicts the least recently used entry.
package com.eibus.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache holding at most a fixed number of entries; when full, the least recently
 * used entry is dropped.
 */
public class MRUCache
{
    private final Map<Object, Object> m_mEntries;

    /**
     * Creates a cache.
     *
     * @param iCapacity The maximum number of entries kept.
     */
    public MRUCache(int iCapacity)
    {
        m_mEntries = new LinkedHashMap<Object, Object>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eEldest)
            {
                return size() > iCapacity;
            }
        };
    }

    /**
     * Returns the value cached under the key and marks it as most recently used.
     *
     * @param oKey The key.
     * @return The value, or null if it is not (or no longer) cached.
     */
    public synchronized Object get(Object oKey)
    {
        return m_mEntries.get(oKey);
    }

    /**
     * Caches a value under the key, evicting the least recently used entry when the cache is full.
     *
     * @param oKey The key.
     * @param oValue The value.
     */
    public synchronized void put(Object oKey, Object oValue)
    {
        m_mEntries.put(oKey, oValue);
    }
}
