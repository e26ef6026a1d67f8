package com.valdador.pwfl.calendar.share;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A user calendar shared with a user or a group, to view it or also to add events.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_calendar_share")
public class UserCalendarShare extends CalendarShare {

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private UserCalendarSharePermissionLevel permissionLevel;
}
