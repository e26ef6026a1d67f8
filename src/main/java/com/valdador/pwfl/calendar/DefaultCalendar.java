package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;

/**
 * The calendar that every user has: "my calendar", with the events the user is invited to.
 */
@NoArgsConstructor
@Entity
@DiscriminatorValue("DEFAULT")
public class DefaultCalendar extends Calendar {

    public DefaultCalendar(User owner) {
        setOwner(owner);
    }

    public DefaultCalendar(String shareLinkId) {
        super(shareLinkId);
    }
}
