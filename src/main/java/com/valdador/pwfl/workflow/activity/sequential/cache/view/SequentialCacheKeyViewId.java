package com.valdador.pwfl.workflow.activity.sequential.cache.view;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;

import lombok.Value;

/**
 * The key of a view's results in a session.
 */
@Value
public class SequentialCacheKeyViewId implements SequentialCacheKeyId {

    String sessionId;
    Long viewId;
}
