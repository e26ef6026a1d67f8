package com.valdador.pwfl.dashboard.internal;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.springframework.stereotype.Component;

/**
 * The system dashboards that each user may see, by user name.
 */
@Component
public class UserSystemDashboardCache {

    private final Cache<String, List<Long>> dashboards = CacheBuilder.newBuilder().build();

    /**
     * The ids of the system dashboards that the user sees, found by the loader when not kept.
     */
    public List<Long> get(String userName, Callable<List<Long>> loader) {
        try {
            return dashboards.get(userName, loader);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Forgets the dashboards of a user, or of everyone when a group's rights change.
     */
    public void invalidateForResource(String name, boolean isGroup) {
        if (isGroup) {
            dashboards.invalidateAll();
        } else {
            dashboards.invalidate(name);
        }
    }
}
