/*
 * Persisted record, built through Lombok's builder or its constructors, that ties one excluded
 * occurrence to its recurring event by the event's plain id rather than through a mapped relation.
 */
package com.valdador.pwfl.calendar.event;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An occurrence taken out of a recurring event, by its start in UTC.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pm_calendar_event_exclusion")
public class RecurrenceEventExclusion {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * RecurrenceEventExclusionService checks this id against the user's own events before saving.
     */
    private Long eventId;
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    private boolean allDay;
}
