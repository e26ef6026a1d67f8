/*
 * Persisted calendar event with its invitations, its booked resource ids and the users who hid it,
 * all loaded eagerly with the event. Times are stored as UTC LocalDateTime values beside a
 * separate time-zone string. A recurring event is its first occurrence plus a rule, which
 * RecurrenceDefinition wraps and unwraps through the two accessors at the end.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.DefaultCalendar;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An event of a calendar, in UTC. A recurring event holds its first occurrence and its rule.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_calendar_event")
public class UserCalendarEvent {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Null for an event of the owner's default calendar.
     */
    @ManyToOne
    private Calendar calendar;

    @ManyToOne
    private User owner;

    private String title;

    @Column(length = 4000)
    private String description;

    private boolean allDay;
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    private String timeZone;
    private Integer durationMinutes;
    private String recurrencePattern;
    private boolean cancelled;

    /**
     * Participants own the link through their event field, so a participant added here must have
     * its event set for its row to be written. Removing a participant from the list deletes its
     * row.
     */
    @OneToMany(mappedBy = "event", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<UserCalendarEventParticipant> participants = new ArrayList<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_calendar_event_resource", joinColumns = @JoinColumn(name = "event_id"))
    @Column(name = "resource_id")
    private List<Long> resourceIds = new ArrayList<>();

    /**
     * The users who hid the event from their calendars.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_calendar_event_hidden", joinColumns = @JoinColumn(name = "event_id"))
    @Column(name = "user_name")
    private Set<String> hiddenFor = new HashSet<>();

    /**
     * The event's calendar; for an event of the default calendar, one without an id.
     */
    public Calendar getCalendar() {
        // When no calendar is stored, each call builds a fresh DefaultCalendar for the owner, so
        // callers never receive null.
        return calendar != null ? calendar : new DefaultCalendar(owner);
    }

    public RecurrenceDefinition getRecurrenceDefinition() {
        // Keyed on the pattern alone: a stored duration without a pattern yields no definition.
        return recurrencePattern == null ? null : new RecurrenceDefinition(durationMinutes, recurrencePattern);
    }

    public void setRecurrenceDefinition(RecurrenceDefinition recurrenceDefinition) {
        // A null definition clears both columns together, which keeps pattern and duration in
        // step.
        durationMinutes = recurrenceDefinition == null ? null : recurrenceDefinition.durationMinutes();
        recurrencePattern = recurrenceDefinition == null ? null : recurrenceDefinition.recurrencePattern();
    }
}
