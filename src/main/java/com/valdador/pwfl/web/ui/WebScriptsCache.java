/*
 * Keeps wro4j's processed script groups in a concurrent map with no expiry or size limit. Entries
 * stay until invalidate removes one, or clear or destroy removes all of them.
 */
package com.valdador.pwfl.web.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import ro.isdc.wro.cache.CacheKey;
import ro.isdc.wro.cache.CacheStrategy;
import ro.isdc.wro.cache.CacheValue;

/**
 * wro4j's cache of the processed script groups.
 */
@Component
public class WebScriptsCache implements CacheStrategy<CacheKey, CacheValue> {

    private final Map<CacheKey, CacheValue> values = new ConcurrentHashMap<>();

    @Override
    public void put(CacheKey key, CacheValue value) {
        values.put(key, value);
    }

    @Override
    public CacheValue get(CacheKey key) {
        return values.get(key);
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public void destroy() {
        clear();
    }

    /**
     * After this call, get returns null for the key until something puts it again.
     */
    public void invalidate(CacheKey key) {
        values.remove(key);
    }
}
