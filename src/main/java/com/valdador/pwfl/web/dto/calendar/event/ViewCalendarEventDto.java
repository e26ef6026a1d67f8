package com.valdador.pwfl.web.dto.calendar.event;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A process that a view finds, as an event.
 */
@SuperBuilder
@NoArgsConstructor
public class ViewCalendarEventDto extends ProcessCalendarEventDto {
}
