/*
 * Gives view calendars their own share service by binding the generic share handling of
 * CalendarShareService to the ViewCalendarShare entity. Each public method hands its arguments
 * straight to the inherited method of the same purpose and returns its result unchanged.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;

/**
 * View calendars shared with users and groups.
 */
@Service
public class ViewCalendarShareService extends CalendarShareService<ViewCalendarShare> {

    public ViewCalendarShareService(SessionFactory sessionFactory) {
        super(sessionFactory, ViewCalendarShare.class);
    }

    public List<ViewCalendarShare> getViewCalendarSharesForCalendar(Long calendarId) {
        return getShares(calendarId);
    }

    public long addViewCalendarShare(ViewCalendarShare share, User owner) {
        return addShare(share, owner);
    }

    public void deleteViewCalendarShare(long shareId, User owner) {
        deleteShare(shareId, owner);
    }
}
