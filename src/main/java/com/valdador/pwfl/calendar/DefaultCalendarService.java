/*
 * Provides each user's default calendar, creating and persisting it the first time it is asked
 * for. The calendar row does not link to its events; they are found by query instead. They are the
 * user's own events that belong to no calendar, plus events where the user is a participant who
 * has not declined. Interval requests pass these unexpanded events to the user calendar service to
 * produce occurrences.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The default calendar of each user: the user's events of no other calendar, and the events the user
 * is invited to and has not declined.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class DefaultCalendarService {

    private final SessionFactory sessionFactory;
    private final UserCalendarService userCalendarService;

    /**
     * The stored default calendar of the user, made on first use.
     */
    public DefaultCalendar getDefaultCalendar(User user) {
        // The calendar is found by the owner's user name. uniqueResult fails if more than one
        // default calendar exists for that name.
        DefaultCalendar calendar = sessionFactory.getCurrentSession()
                .createQuery("from DefaultCalendar where owner.userName = :userName", DefaultCalendar.class)
                .setParameter("userName", user.getUserName()).uniqueResult();
        if (calendar == null) {
            // The owner is reloaded by object id, so the new calendar references a User managed by
            // the current session rather than the instance passed in.
            calendar = new DefaultCalendar(sessionFactory.getCurrentSession().get(User.class, user.getObjectId()));
            sessionFactory.getCurrentSession().persist(calendar);
        }
        return calendar;
    }

    @Transactional(readOnly = true)
    public List<UserCalendarEvent> getEventsForDefaultCalendarByInterval(User user, OffsetDateTime from, OffsetDateTime to) {
        return userCalendarService.occurrencesShownTo(user, getEvents(user), from, to);
    }

    /**
     * The events of the user's default calendar, not expanded.
     */
    @Transactional(readOnly = true)
    public List<UserCalendarEvent> getEvents(User user) {
        // AND binds tighter than OR, so this reads (no calendar and owned by the user) or (user is
        // a participant whose status is not declined). For example, an owned event with three
        // participants joins into three rows, and distinct returns it once.
        return sessionFactory.getCurrentSession()
                .createQuery("select distinct e from UserCalendarEvent e left join e.owner o left join e.participants p"
                        + " left join p.user u where e.calendar is null and o.userName = :userName"
                        + " or u.userName = :userName and p.status <> :declined order by e.startDateTimeUTC", UserCalendarEvent.class)
                .setParameter("userName", user.getUserName())
                .setParameter("declined", EventInvitationStatus.DECLINED)
                .list();
    }

    /**
     * A null calendar places the event in the default calendar, which matches the "calendar is
     * null" branch of the query above.
     */
    public UserCalendarEvent createEvent(User user, UserCalendarEvent event) throws InvalidRecurrenceRuleException {
        return userCalendarService.saveNewEvent(null, user, event);
    }
}
