/*
 * Immutable data for modifying a recurrence event: start and end as strings, an all-day flag and
 * the ModifyRecurrenceEventType.
 */
package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.web.controller.api.calendar.ModifyRecurrenceEventType;

public record ModifyRecurrenceEventDto(String startDateTime,
                                       String endDateTime,
                                       boolean allDay,
                                       ModifyRecurrenceEventType modifyType) { }
