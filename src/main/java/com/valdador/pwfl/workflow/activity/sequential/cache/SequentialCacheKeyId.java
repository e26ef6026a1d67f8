package com.valdador.pwfl.workflow.activity.sequential.cache;

/**
 * The key of a session's sequential list.
 */
public interface SequentialCacheKeyId {

    String getSessionId();
}
