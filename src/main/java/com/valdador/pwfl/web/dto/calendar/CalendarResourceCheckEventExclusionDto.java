/*
 * Mutable carrier pairing an event with an all-day flag and start and end times held as strings;
 * Lombok supplies accessors, a builder and both constructors.
 */
package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.web.dto.calendar.event.EventDto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "eventDto", "allDay", "startDateTimeUTC", "endDateTimeUTC"
})))
public class CalendarResourceCheckEventExclusionDto {
    private EventDto eventDto;
    private boolean allDay;
    private String startDateTimeUTC;
    private String endDateTimeUTC;
}
