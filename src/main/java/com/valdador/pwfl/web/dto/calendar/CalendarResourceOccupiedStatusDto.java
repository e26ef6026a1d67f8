/*
 * Mutable pair of a resource id and its occupied flag, with Lombok accessors, builder and
 * constructors.
 */
package com.valdador.pwfl.web.dto.calendar;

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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"resourceId", "occupied"})))
public class CalendarResourceOccupiedStatusDto {
    // Boxed, so it can stay null, while occupied defaults to false.
    private Long resourceId;
    private boolean occupied;
}
