/*
 * Looks up, in a read-only transaction, the result file rows whose historyId equals a run's
 * history id.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The result files of scheduled tasks' runs.
 */
@Component
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ScheduledTaskResultFileHelper {

    private final SessionFactory sessionFactory;

    /**
     * Matches on the id value alone, so history must have an id; a run with no files yields an
     * empty list.
     */
    public List<ScheduledTaskResultFile> getResultFiles(ScheduledTaskHistory history) {
        return sessionFactory.getCurrentSession()
                .createQuery("from ScheduledTaskResultFile where historyId = :historyId", ScheduledTaskResultFile.class)
                .setParameter("historyId", history.getId()).list();
    }
}
