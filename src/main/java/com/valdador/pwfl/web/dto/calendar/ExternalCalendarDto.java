/*
 * A calendar with its source URL and, as text, the time it was last synced.
 */
package com.valdador.pwfl.web.dto.calendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class ExternalCalendarDto extends CalendarDto {

    private String url;
    private String lastSync;
}
