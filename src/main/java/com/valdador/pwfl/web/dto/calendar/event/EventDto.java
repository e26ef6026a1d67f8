package com.valdador.pwfl.web.dto.calendar.event;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * An event of any calendar. Start and end are ISO date-times with an offset, or days for all-day
 * events.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class EventDto {

    private Long id;
    private String title;
    private String description;
    private boolean allDay;
    private String startDateTime;
    private String endDateTime;
    private String timeZone;
}
