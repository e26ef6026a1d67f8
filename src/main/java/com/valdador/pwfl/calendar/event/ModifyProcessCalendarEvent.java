package com.valdador.pwfl.calendar.event;

/**
 * An event of a process calendar moved to other dates, which changes its process's variables.
 */
public record ModifyProcessCalendarEvent(String processId, String startDateTime, String endDateTime, boolean allDay) {
}
