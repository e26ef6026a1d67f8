package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;

import lombok.Value;

/**
 * The key of a session's work list.
 */
@Value
public class SequentialCacheKeyUserActivities implements SequentialCacheKeyId {

    String sessionId;
}
