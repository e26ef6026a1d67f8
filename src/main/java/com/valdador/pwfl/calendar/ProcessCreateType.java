package com.valdador.pwfl.calendar;

/**
 * How users create processes from a process calendar: not at all, through the process's form, or by
 * adding an event in the calendar.
 */
public enum ProcessCreateType {
    DISABLED,
    FORM,
    CALENDAR
}
