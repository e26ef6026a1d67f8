package com.valdador.pwfl.web.controller.api.calendar;

/**
 * Which occurrences of a recurring event a change or a deletion covers: the one, or it and all
 * after it.
 */
public enum ModifyRecurrenceEventType {
    SINGLE,
    ALL_FROM
}
