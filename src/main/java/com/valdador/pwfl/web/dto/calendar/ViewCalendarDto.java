/*
 * A variable calendar tied to a view by viewId; through SuperBuilder, its builder also sets the
 * inherited fields.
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
public class ViewCalendarDto extends VariableCalendarDto {

    private Long viewId;
}
