package com.valdador.pwfl.calendar.share;

/**
 * What users that a calendar is shared with may do, the weaker first.
 */
public enum UserCalendarSharePermissionLevel {
    VIEW_ONLY,
    ADD_EVENTS
}
