/*
 * Immutable invitation linking an id and a user id to the invited calendar event and the
 * invitation's status.
 */
package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.web.dto.calendar.event.UserCalendarEventDto;

public record EventInvitationDto(Long id,
                                 String userId,
                                 UserCalendarEventDto event,
                                 EventInvitationStatus status) { }
