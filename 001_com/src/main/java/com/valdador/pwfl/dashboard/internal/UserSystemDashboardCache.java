package com.valdador.pwfl.dashboard.internal;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.springframework.stereotype.Component;

/**
 * The system dashboards that each user may see, by user name.
 */
@Component
public class UserSystemDashboardCache {

    private final Cache<String, Object> dashboards = CacheBuilder.newBuilder().build();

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
