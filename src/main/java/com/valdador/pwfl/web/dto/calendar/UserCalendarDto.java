/*
 * A user's calendar with the ids of its resource groups; through SuperBuilder, its builder also
 * sets the inherited calendar fields.
 */
package com.valdador.pwfl.web.dto.calendar;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class UserCalendarDto extends CalendarDto {

    private List<Long> resourceGroupsIds;
}
