package com.valdador.pwfl.calendar.resource.share;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A resource, or a resource group, that a user or a group may book.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_calendar_resource_share")
public class CalendarResourceShare {

    @Id
    @GeneratedValue
    private Long id;

    private String username;

    @Column(name = "group_name")
    private String group;

    private Long resourceId;
    private Long resourceGroupId;
}
