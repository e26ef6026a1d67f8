/*
 * Lifecycle states of a process: one open state and three closed ones.
 */
package com.valdador.pwfl.workflow.process;

public enum ProcessState {
    OPEN_RUNNING,
    CLOSED_COMPLETED,
    CLOSED_TERMINATED,
    CLOSED_ABORTED
}
