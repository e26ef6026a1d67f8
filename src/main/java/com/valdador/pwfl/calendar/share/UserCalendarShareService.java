/*
 * Adds to the common share logic a lookup of the strongest permission a user holds on a user
 * calendar. The other public methods forward to the inherited ones.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * User calendars shared with users and groups.
 */
@Service
public class UserCalendarShareService extends CalendarShareService<UserCalendarShare> {

    public UserCalendarShareService(SessionFactory sessionFactory) {
        super(sessionFactory, UserCalendarShare.class);
    }

    public List<UserCalendarShare> getUserCalendarSharesForCalendar(Long calendarId) {
        return getShares(calendarId);
    }

    /**
     * The strongest level that the calendar is shared with the user at, directly or through a group.
     */
    @Transactional(readOnly = true)
    public Optional<UserCalendarSharePermissionLevel> getPermissionLevel(Long calendarId, String userName) {
        // Natural enum order is declaration order, so ADD_EVENTS beats VIEW_ONLY. Example: a
        // direct VIEW_ONLY share plus an ADD_EVENTS share through a group yields ADD_EVENTS, and
        // no share at all yields an empty result. Reordering the constants changes the answer.
        return sessionFactory.getCurrentSession()
                .createQuery("select s.permissionLevel from UserCalendarShare s where " + SHARED_WITH_USER,
                        UserCalendarSharePermissionLevel.class)
                .setParameter("calendarId", calendarId)
                .setParameter("userName", userName)
                .list().stream().max(Comparator.naturalOrder());
    }

    /**
     * @return the share's id
     */
    public long addUserCalendarShare(UserCalendarShare share, User owner) {
        // The ownership check and the one-user-or-one-group check both happen in addShare.
        return addShare(share, owner);
    }

    public void deleteUserCalendarShare(long shareId, User owner) {
        deleteShare(shareId, owner);
    }
}
