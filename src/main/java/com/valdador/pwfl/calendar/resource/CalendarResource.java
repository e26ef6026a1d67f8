/*
 * Persisted bookable resource. Its group is a plain id that CalendarResourceService matches when
 * it fills a group's node, and there inactive resources appear only when asked for by id.
 */
package com.valdador.pwfl.calendar.resource;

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
 * Something that events book, such as a room, in a resource group.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_calendar_resource")
public class CalendarResource {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String description;
    private Long resourceGroupId;
    private boolean active = true;

    /**
     * Stored by constant name, so renaming a constant breaks rows already stored.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private CalendarResourceOverlappingEventsOptions allowOverlappingEvents;
}
