package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calendars shared with users and groups.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class UserCalendarShareService {

    private final SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public List<UserCalendarShare> getUserCalendarSharesForCalendar(Long calendarId) {
        return sessionFactory.getCurrentSession()
                .createQuery("from UserCalendarShare where calendarId = :calendarId order by id", UserCalendarShare.class)
                .setParameter("calendarId", calendarId).list();
    }

    /**
     * The strongest level that the calendar is shared with the user at, directly or through a group.
     */
    @Transactional(readOnly = true)
    public Optional<UserCalendarSharePermissionLevel> getPermissionLevel(Long calendarId, String userName) {
        return sessionFactory.getCurrentSession()
                .createQuery("select s.permissionLevel from UserCalendarShare s where s.calendarId = :calendarId"
                        + " and (s.userName = :userName or s.groupName in (select g.name from User u join u.groups g"
                        + " where u.userName = :userName))", UserCalendarSharePermissionLevel.class)
                .setParameter("calendarId", calendarId)
                .setParameter("userName", userName)
                .list().stream().max(Comparator.naturalOrder());
    }

    /**
     * Shares the owner's calendar with one user or one group.
     *
     * @return the share's id
     * @throws ServiceException when the share names no existing user or group, or both
     */
    public long addUserCalendarShare(UserCalendarShare share, User owner) {
        Session session = sessionFactory.getCurrentSession();
        ownCalendar(session, share.getCalendarId(), owner);
        boolean user = share.getUserName() != null && session.createQuery("from User where userName = :name", User.class)
                .setParameter("name", share.getUserName()).uniqueResultOptional().isPresent();
        boolean group = share.getGroupName() != null && session.createQuery("from UserGroup where name = :name", UserGroup.class)
                .setParameter("name", share.getGroupName()).uniqueResultOptional().isPresent();
        if (user == group) {
            throw new ServiceException(MessageHelper.getMessage("Udostepnij_uzytkownikowi_albo_grupie"));
        }
        session.persist(share);
        return share.getId();
    }

    public void deleteUserCalendarShare(long shareId, User owner) {
        Session session = sessionFactory.getCurrentSession();
        UserCalendarShare share = session.get(UserCalendarShare.class, shareId);
        if (share == null) {
            throw new CalendarNotFoundException("share", shareId);
        }
        ownCalendar(session, share.getCalendarId(), owner);
        session.remove(share);
    }

    private static void ownCalendar(Session session, Long calendarId, User owner) {
        Calendar calendar = session.get(Calendar.class, calendarId);
        if (calendar == null || calendar.getOwner() == null || !calendar.getOwner().getUserName().equals(owner.getUserName())) {
            throw new CalendarNotFoundException("calendar", calendarId);
        }
    }
}
