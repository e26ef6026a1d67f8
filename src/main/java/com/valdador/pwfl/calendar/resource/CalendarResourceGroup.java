/*
 * Persisted resource group. Nesting is a plain parent id, which CalendarResourceService follows
 * downward, one query per group, to build its tree.
 */
package com.valdador.pwfl.calendar.resource;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A group of calendar resources, possibly inside another group.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_calendar_resource_group")
public class CalendarResourceGroup {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private Long parentResourceGroupId;
}
