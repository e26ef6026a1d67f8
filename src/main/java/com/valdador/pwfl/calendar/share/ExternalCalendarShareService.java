/*
 * Binds the common share logic to external calendars by passing in the entity class, whose simple
 * name the inherited queries use. The public methods only forward to the inherited ones, which
 * keep their ownership checks.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;

/**
 * External calendars shared with users and groups.
 */
@Service
public class ExternalCalendarShareService extends CalendarShareService<ExternalCalendarShare> {

    public ExternalCalendarShareService(SessionFactory sessionFactory) {
        super(sessionFactory, ExternalCalendarShare.class);
    }

    /**
     * Returned in order of share id.
     */
    public List<ExternalCalendarShare> getExternalCalendarSharesForCalendar(Long calendarId) {
        return getShares(calendarId);
    }

    public long addExternalCalendarShare(ExternalCalendarShare share, User owner) {
        return addShare(share, owner);
    }

    public void deleteExternalCalendarShare(long shareId, User owner) {
        deleteShare(shareId, owner);
    }
}
