/*
 * Lifecycle states of an activity; isOpen counts the OPEN-prefixed states as open and null as not
 * open.
 */
package com.valdador.pwfl.workflow.activity;

public enum ActivityState {
    OPEN_NOT_RUNNING_NOT_STARTED,
    OPEN_RUNNING,
    CLOSED_COMPLETED,
    CLOSED_TERMINATED,
    CLOSED_ABORTED;

    public static boolean isOpen(ActivityState state) {
        return state != null && state.name().startsWith("OPEN");
    }
}
