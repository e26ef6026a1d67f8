/*
 * Answers whether a user is free in a window. It loads every uncancelled event that the user owns,
 * or attends without declining, and drops the one event named by id. It then hands the rest to
 * EventRruleHelper with the window, and the user counts as free only when the helper returns an
 * empty list.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarNotFoundException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Whether users have time: no event of theirs, or accepted or unanswered invitation, overlaps.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class UserCalendarAvailabilityService {

    private final SessionFactory sessionFactory;
    private final EventRruleHelper eventRruleHelper;

    public boolean isUserAvailableDuringInterval(User user, LocalDateTime from, LocalDateTime to, boolean allDay, Long excludedEventId) {
        if (user == null) {
            throw new CalendarNotFoundException("user", null);
        }
        // an all-day interval takes its last day whole
        LocalDateTime end = allDay ? to.plusDays(1) : to;
        // AND binds tighter than OR, so an owner matches whatever the participants answered, while
        // a participant matches only without a DECLINED status. The participant joins repeat an
        // event once per row, and distinct collapses those rows. A null excludedEventId drops
        // nothing, because loaded events carry ids.
        List<UserCalendarEvent> events = sessionFactory.getCurrentSession()
                .createQuery("select distinct e from UserCalendarEvent e left join e.owner o left join e.participants p"
                        + " left join p.user u where e.cancelled = false"
                        + " and (o.userName = :userName or u.userName = :userName and p.status <> :declined)",
                        UserCalendarEvent.class)
                .setParameter("userName", user.getUserName())
                .setParameter("declined", EventInvitationStatus.DECLINED)
                .list().stream().filter(event -> !Objects.equals(event.getId(), excludedEventId)).toList();
        return eventRruleHelper.handleRecurrenceEvents(events, from, end).isEmpty();
    }
}
