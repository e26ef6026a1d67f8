package com.valdador.pwfl.web.dto.calendar.event;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * An occurrence of an event of an external calendar.
 */
@SuperBuilder
@NoArgsConstructor
public class ExternalCalendarEventDto extends EventDto {
}
