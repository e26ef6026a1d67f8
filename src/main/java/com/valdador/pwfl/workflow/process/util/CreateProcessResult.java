package com.valdador.pwfl.workflow.process.util;

/**
 * The process that was started, with its first activity.
 */
public record CreateProcessResult(String processId, String activityId) {
}
