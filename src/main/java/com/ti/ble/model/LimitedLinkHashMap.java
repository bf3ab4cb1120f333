package com.ti.ble.model;

import java.util.LinkedHashMap;

/**
 * An insertion-ordered map that drops its eldest entry once it holds more than `maxSize` entries.
 */
public class LimitedLinkHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LimitedLinkHashMap(int maxSize) {
        super();
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
