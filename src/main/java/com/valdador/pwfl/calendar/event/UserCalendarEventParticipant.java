/*
 * Persisted invitation linking one user to one event. The answer is stored as the enum constant's
 * name, so renaming a constant breaks rows already stored.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A user invited to an event, with the answer; the id is the invitation's.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_calendar_event_participant")
public class UserCalendarEventParticipant {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(optional = false)
    private UserCalendarEvent event;

    @ManyToOne(optional = false)
    private User user;

    /**
     * A new invitation starts as UNKNOWN until the user answers.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private EventInvitationStatus status = EventInvitationStatus.UNKNOWN;

    /**
     * Builds a reference that carries only the id: event and user stay null, and the status keeps
     * its UNKNOWN default.
     */
    public UserCalendarEventParticipant(Long id) {
        this.id = id;
    }
}
