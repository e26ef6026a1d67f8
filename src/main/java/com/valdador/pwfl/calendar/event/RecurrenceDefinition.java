package com.valdador.pwfl.calendar.event;

/**
 * How an event recurs: an RFC 5545 rule, such as "FREQ=WEEKLY;COUNT=4", and the length of each
 * occurrence.
 */
public record RecurrenceDefinition(Integer durationMinutes, String recurrencePattern) {
}
