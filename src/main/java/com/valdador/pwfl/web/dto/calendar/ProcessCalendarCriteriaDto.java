/*
 * Immutable process calendar criterion holding its id, a ProcessCalendarCriteriaType, a variable
 * id, a ProcessCalendarCriteriaOperator and a value kept as a plain string.
 */
package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.calendar.ProcessCalendarCriteriaOperator;
import com.valdador.pwfl.calendar.ProcessCalendarCriteriaType;

public record ProcessCalendarCriteriaDto(Long id,
                                         ProcessCalendarCriteriaType type,
                                         String variableId,
                                         ProcessCalendarCriteriaOperator operator,
                                         String value) { }
