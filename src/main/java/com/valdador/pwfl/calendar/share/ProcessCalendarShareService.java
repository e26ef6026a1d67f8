/*
 * Points the common share logic at process calendars through the entity class, which names the
 * table the inherited queries read. The public methods only forward to the inherited ones, which
 * keep their ownership checks.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;

/**
 * Process calendars shared with users and groups.
 */
@Service
public class ProcessCalendarShareService extends CalendarShareService<ProcessCalendarShare> {

    public ProcessCalendarShareService(SessionFactory sessionFactory) {
        super(sessionFactory, ProcessCalendarShare.class);
    }

    /**
     * Returned in order of share id.
     */
    public List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(Long calendarId) {
        return getShares(calendarId);
    }

    public long addProcessCalendarShare(ProcessCalendarShare share, User owner) {
        return addShare(share, owner);
    }

    public void deleteProcessCalendarShare(long shareId, User owner) {
        deleteShare(shareId, owner);
    }
}
