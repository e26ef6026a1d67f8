package com.valdador.pwfl.calendar.share;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * A calendar shared with a user or a group, who may then see its events.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class CalendarShare {

    @Id
    @GeneratedValue
    private Long id;

    private Long calendarId;
    private String userName;
    private String groupName;
}
