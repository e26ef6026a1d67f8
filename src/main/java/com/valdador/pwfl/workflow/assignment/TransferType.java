package com.valdador.pwfl.workflow.assignment;

/**
 * How an activity passed to another user.
 */
public enum TransferType {
    DELEGATION,
    SUBSTITUTION
}
