/*
 * Holds each session's sequential list in a Guava cache keyed by SequentialCacheKeyId, and drops a
 * list once it has been neither read nor written for 30 minutes.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.springframework.stereotype.Component;

/**
 * The sequential lists of the sessions, kept for half an hour.
 */
@Component
public class SequentialActivityCache {

    /**
     * Expiry counts from the last access, so a list in steady use stays cached.
     */
    private final Cache<SequentialCacheKeyId, List<SequentialActivity>> lists = CacheBuilder.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(30))
            .build();

    public List<SequentialActivity> get(SequentialCacheKeyId key, Callable<List<SequentialActivity>> loader) {
        try {
            // Guava runs the loader only on a miss, and concurrent callers for the same key wait
            // for that single load.
            return lists.get(key, loader);
        } catch (ExecutionException e) {
            // A checked exception from the loader arrives wrapped and is rethrown unchecked, with
            // its cause.
            throw new IllegalStateException(e.getCause());
        }
    }

    public void invalidate(SequentialCacheKeyId key) {
        lists.invalidate(key);
    }

    /**
     * Forgets all lists of the session.
     */
    public void invalidate(String sessionId) {
        // Removing from the map view's key set removes the entries from the cache, for user and
        // view keys alike.
        lists.asMap().keySet().removeIf(key -> key.getSessionId().equals(sessionId));
    }
}
