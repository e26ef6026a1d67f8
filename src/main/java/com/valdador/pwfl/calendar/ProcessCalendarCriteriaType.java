package com.valdador.pwfl.calendar;

/**
 * What a criterion of a process calendar looks at.
 */
public enum ProcessCalendarCriteriaType {
    VARIABLE
}
