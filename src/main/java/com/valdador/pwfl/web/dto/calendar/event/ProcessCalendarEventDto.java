package com.valdador.pwfl.web.dto.calendar.event;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A process as an event, with its titles for the month, week and day views.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class ProcessCalendarEventDto extends EventDto {

    private String processId;
    private String titleMonth;
    private String titleWeek;
    private String titleDay;
}
