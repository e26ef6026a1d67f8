/*
 * Final CalendarDto declaring no fields of its own; its generated equals and hashCode leave out
 * superclass fields.
 */
package com.valdador.pwfl.web.dto.calendar;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@ToString
@EqualsAndHashCode(doNotUseGetters = true, callSuper = false)
public final class DefaultCalendarDto extends CalendarDto {
}
