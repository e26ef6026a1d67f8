package com.valdador.pwfl.calendar.event;

/**
 * An event added to a process calendar, which starts a process.
 */
public record CreateProcessCalendarEvent(String startDateTime, String endDateTime, boolean allDay) {
}
