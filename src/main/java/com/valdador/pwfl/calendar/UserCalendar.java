/*
 * A user-made calendar, stored under the USER discriminator. Besides what Calendar holds, it keeps
 * the resource group ids from which UserCalendarService builds the resource tree for its events.
 */
package com.valdador.pwfl.calendar;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar that a user made, with the resource groups its events may book.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@DiscriminatorValue("USER")
public class UserCalendar extends Calendar {

    /**
     * Holds only ids, in their own table keyed by calendar_id. They load eagerly with the
     * calendar, so they can be read after the session closes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_calendar_resource_groups", joinColumns = @JoinColumn(name = "calendar_id"))
    @Column(name = "resource_group_id")
    private List<Long> resourceGroupsIds = new ArrayList<>();

    public UserCalendar(Long id) {
        super(id);
    }

    public UserCalendar(String shareLinkId) {
        super(shareLinkId);
    }
}
