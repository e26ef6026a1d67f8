package com.valdador.pwfl.calendar;

/**
 * How a criterion of a process calendar compares a process variable with its value.
 */
public enum ProcessCalendarCriteriaOperator {
    EQUAL,
    NOT_EQUAL,
    CONTAINS
}
