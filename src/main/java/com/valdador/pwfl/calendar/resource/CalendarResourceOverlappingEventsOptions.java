package com.valdador.pwfl.calendar.resource;

/**
 * Whether events that use a resource may overlap.
 */
public enum CalendarResourceOverlappingEventsOptions {
    ALWAYS,
    NEVER,
    WARNING
}
