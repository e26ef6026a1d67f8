/*
 * Holds the share logic shared by the user, process and external calendar share services, each of
 * which passes in its entity class. Queries use that class's simple name as the entity name and
 * reuse SHARED_WITH_USER, which needs the alias s and the calendarId and userName parameters.
 * Changes require the caller to own the calendar, checked through ownCalendar. Reads grant access
 * on ownership or on a direct or group share.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarNotFoundException;
import com.valdador.pwfl.calendar.UserCalendarService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shares of one kind of calendar; the owner of a calendar shares it with one user or one group.
 */
@RequiredArgsConstructor
@Transactional
public abstract class CalendarShareService<T extends CalendarShare> {

    /**
     * Shares of calendar :calendarId with user :userName, directly or through a group.
     */
    protected static final String SHARED_WITH_USER = "s.calendarId = :calendarId and (s.userName = :userName"
            + " or s.groupName in (select g.name from User u join u.groups g where u.userName = :userName))";

    protected final SessionFactory sessionFactory;
    /**
     * Kept as a class token because the generic parameter is erased at runtime. It selects both
     * the queried entity and the result type.
     */
    private final Class<T> type;

    @Transactional(readOnly = true)
    public List<T> getShares(Long calendarId) {
        return sessionFactory.getCurrentSession()
                .createQuery("from " + type.getSimpleName() + " where calendarId = :calendarId order by id", type)
                .setParameter("calendarId", calendarId).list();
    }

    /**
     * Whether the calendar is shared with the user, directly or through a group.
     */
    @Transactional(readOnly = true)
    public boolean isSharedWith(Long calendarId, String userName) {
        // Fetches only the ids of matching shares; any row, direct or through a group, means the
        // calendar is shared.
        return !sessionFactory.getCurrentSession()
                .createQuery("select s.id from " + type.getSimpleName() + " s where " + SHARED_WITH_USER, Long.class)
                .setParameter("calendarId", calendarId)
                .setParameter("userName", userName)
                .list().isEmpty();
    }

    /**
     * The calendar of that kind, if it is the user's or shared with the user.
     *
     * @throws CalendarNotFoundException otherwise
     */
    @Transactional(readOnly = true)
    public <C extends Calendar> C getCalendarForUser(Class<C> kind, Long id, User user) {
        C calendar = sessionFactory.getCurrentSession().get(kind, id);
        // AND binds tighter than OR: the check fails when the calendar is missing, or when it is
        // neither owned nor shared, and the share query runs only for non-owners. A refused
        // calendar and a missing one raise the same error.
        if (calendar == null || !UserCalendarService.owns(calendar, user) && !isSharedWith(id, user.getUserName())) {
            throw new CalendarNotFoundException("calendar", id);
        }
        return calendar;
    }

    /**
     * @throws ServiceException when the share names no existing user or group, or both
     */
    public long addShare(T share, User owner) {
        Session session = sessionFactory.getCurrentSession();
        // Ownership is checked first, so a non-owner gets the not-found error before any name is
        // looked up.
        ownCalendar(session, share.getCalendarId(), owner);
        boolean user = share.getUserName() != null && session.createQuery("from User where userName = :name", User.class)
                .setParameter("name", share.getUserName()).uniqueResultOptional().isPresent();
        boolean group = share.getGroupName() != null && session.createQuery("from UserGroup where name = :name", UserGroup.class)
                .setParameter("name", share.getGroupName()).uniqueResultOptional().isPresent();
        // Each flag is true only for a name that is given and exists. Example: an existing user
        // with no group gives true != false and passes. An unknown user with no group gives false
        // == false and fails, and so do two existing names.
        if (user == group) {
            throw new ServiceException(MessageHelper.getMessage("Udostepnij_uzytkownikowi_albo_grupie"));
        }
        share.setId(null);
        session.persist(share);
        return share.getId();
    }

    public void deleteShare(long shareId, User owner) {
        Session session = sessionFactory.getCurrentSession();
        T share = session.get(type, shareId);
        if (share == null) {
            throw new CalendarNotFoundException("share", shareId);
        }
        // Ownership is checked on the share's own calendar, not on one the caller names.
        ownCalendar(session, share.getCalendarId(), owner);
        session.remove(share);
    }

    public void deleteShares(Long calendarId) {
        // Unlike deleteShare, this checks no owner; it removes every share of this kind for the
        // calendar.
        getShares(calendarId).forEach(sessionFactory.getCurrentSession()::remove);
    }

    private static void ownCalendar(Session session, Long calendarId, User owner) {
        Calendar calendar = session.get(Calendar.class, calendarId);
        if (calendar == null || !UserCalendarService.owns(calendar, owner)) {
            throw new CalendarNotFoundException("calendar", calendarId);
        }
    }
}
