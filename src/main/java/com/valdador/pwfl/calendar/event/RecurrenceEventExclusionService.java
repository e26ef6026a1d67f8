/*
 * Saves an exclusion only after UserCalendarService confirms that the event belongs to the user,
 * and both steps run inside the class-level write transaction.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.UserCalendarService;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Occurrences taken out of recurring events.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class RecurrenceEventExclusionService {

    private final SessionFactory sessionFactory;
    private final UserCalendarService userCalendarService;

    /**
     * Takes the occurrence out of the user's recurring event.
     */
    public RecurrenceEventExclusion createRecurrenceEventExclusion(User user, RecurrenceEventExclusion exclusion) {
        // Called for its check alone: the returned event is discarded, and the exclusion is saved
        // only if this call returns normally.
        userCalendarService.getOwnEvent(exclusion.getEventId(), user);
        sessionFactory.getCurrentSession().persist(exclusion);
        return exclusion;
    }
}
