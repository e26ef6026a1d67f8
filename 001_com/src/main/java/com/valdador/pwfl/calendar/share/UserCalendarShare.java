package com.valdador.pwfl.calendar.share;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A calendar shared with a user or a group.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_calendar_share")
public class UserCalendarShare {

    @Id
    @GeneratedValue
    private Long id;

    private Long calendarId;
    private String userName;
    private String groupName;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private UserCalendarSharePermissionLevel permissionLevel;
}
