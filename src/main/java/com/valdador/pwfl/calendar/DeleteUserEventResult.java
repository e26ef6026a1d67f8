package com.valdador.pwfl.calendar;

/**
 * What deleting an event did: an event with participants is cancelled so that they see it.
 */
public enum DeleteUserEventResult {
    DELETED,
    CANCELLED
}
