package com.valdador.pwfl.workflow.activity.sequential.cache;

/**
 * Where a sequential list comes from: the user's work list, or a view's results.
 */
public enum SequentialCacheSourceType {
    USER_ACTIVITIES,
    VIEW
}
