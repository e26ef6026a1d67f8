package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * The runs of scheduled tasks, newest first; for use inside a Hibernate transaction.
 */
public final class ScheduledTaskHistoryDAO {

    private ScheduledTaskHistoryDAO() {
    }

    /**
     * A page of the task's runs from start; all of them when limit is 0.
     */
    public static List<ScheduledTaskHistory> getByTaskId(Long taskId, int start, int limit) {
        Query<ScheduledTaskHistory> query = SpringContext.getBean(SessionFactory.class).getCurrentSession()
                .createQuery("from ScheduledTaskHistory where taskId = :taskId order by startDate desc, id desc", ScheduledTaskHistory.class)
                .setParameter("taskId", taskId)
                .setFirstResult(start);
        return (limit > 0 ? query.setMaxResults(limit) : query).list();
    }

    public static Long getByTaskIdCount(Long taskId) {
        return SpringContext.getBean(SessionFactory.class).getCurrentSession()
                .createQuery("select count(*) from ScheduledTaskHistory where taskId = :taskId", Long.class)
                .setParameter("taskId", taskId)
                .uniqueResult();
    }
}
