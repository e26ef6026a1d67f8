/*
 * Immutable participant entry with its id, user id and invitation status, but without the event.
 */
package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.calendar.event.EventInvitationStatus;

public record EventParticipantDto(Long id,
                                  String userId,
                                  EventInvitationStatus status) { }
