package com.valdador.pwfl.calendar;

import jakarta.persistence.Embeddable;

/**
 * On which days processes may be created from a process calendar.
 */
@Embeddable
public record ProcessCreateRestriction(boolean allowWorkdays, boolean allowSaturdays, boolean allowHolidays) {
}
