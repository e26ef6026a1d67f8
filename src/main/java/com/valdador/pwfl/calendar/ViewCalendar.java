/*
 * A calendar entity, stored under the VIEW discriminator, whose processes come from a linked saved
 * search view.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.view.UserSearchView;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar of the processes that a saved search view finds.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@DiscriminatorValue("VIEW")
public class ViewCalendar extends VariableCalendar {

    /**
     * One view may serve many calendars. ViewCalendarService reads the processes of this view's
     * id.
     */
    @ManyToOne
    private UserSearchView view;

    public ViewCalendar(Long id) {
        super(id);
    }

    public ViewCalendar(String shareLinkId) {
        super(shareLinkId);
    }
}
