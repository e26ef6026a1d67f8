package com.valdador.pwfl.calendar.event;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;

/**
 * An event of an external, process or view calendar, in UTC; for a process, its id.
 */
@Getter
@Builder
public class CalendarEvent {

    private final String id;
    private final String title;
    private final String titleMonth;
    private final String titleWeek;
    private final String titleDay;
    private final String description;
    private final boolean allDay;
    private final LocalDateTime startDateTimeUTC;
    private final LocalDateTime endDateTimeUTC;
    private final String processId;
}
