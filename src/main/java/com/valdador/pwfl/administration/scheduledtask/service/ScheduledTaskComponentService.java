/*
 * Finds the ScheduledTaskComponentEntity row for a task id through the current session, in a
 * read-only transaction.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which plug-in's component each scheduled task runs.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ScheduledTaskComponentService {

    private final SessionFactory sessionFactory;

    /**
     * The component of the task, or null.
     */
    public ScheduledTaskComponentEntity findByScheduledTaskId(Long scheduledTaskId) {
        // uniqueResult gives null when no row matches and throws when more than one does, so each
        // task id may have at most one row.
        return sessionFactory.getCurrentSession()
                .createQuery("from ScheduledTaskComponentEntity where scheduledTaskId = :id", ScheduledTaskComponentEntity.class)
                .setParameter("id", scheduledTaskId).uniqueResult();
    }
}
