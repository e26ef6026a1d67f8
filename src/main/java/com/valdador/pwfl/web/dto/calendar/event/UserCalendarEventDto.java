package com.valdador.pwfl.web.dto.calendar.event;

import com.valdador.pwfl.web.dto.calendar.EventParticipantDto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * An event of a user's calendar; the calendar id is null for the default calendar. A recurring
 * event has an RFC 5545 rule, such as "FREQ=WEEKLY;COUNT=4"; editable tells whether the reading user
 * owns it.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class UserCalendarEventDto extends EventDto {

    private Long calendarId;
    private String recurrencePattern;
    private List<EventParticipantDto> participants;
    private List<Long> resourceIds;
    private boolean cancelled;
    private String owner;
    private boolean editable;
}
