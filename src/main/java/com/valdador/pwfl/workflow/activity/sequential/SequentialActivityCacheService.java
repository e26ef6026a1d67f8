/*
 * Drops one sequential list from the shared cache so that the next lookup loads it again; a null
 * key does nothing.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SequentialActivityCacheService {

    private final SequentialActivityCache cache;

    /**
     * Forgets the list, so that it is read again when it is next needed.
     */
    public void invalidate(SequentialCacheKeyId key, SequentialCacheSourceType sourceType) {
        // A null key has no list, and Guava's cache does not accept null keys.
        if (key != null) {
            cache.invalidate(key);
        }
    }
}
