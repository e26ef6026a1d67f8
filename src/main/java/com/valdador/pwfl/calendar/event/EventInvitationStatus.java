package com.valdador.pwfl.calendar.event;

/**
 * A participant's answer to an invitation.
 */
public enum EventInvitationStatus {
    UNKNOWN,
    ACCEPTED,
    DECLINED
}
