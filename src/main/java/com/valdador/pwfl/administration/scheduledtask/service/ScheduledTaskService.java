/*
 * Answers questions about scheduled tasks from the method that ScheduledTaskMethodFinder resolves.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Scheduled tasks.
 */
@Service
@RequiredArgsConstructor
public class ScheduledTaskService {

    private final ScheduledTaskMethodFinder scheduledTaskMethodFinder;

    /**
     * Whether the task's method or its class is marked deprecated.
     */
    public boolean isScheduledTaskDeprecated(ScheduledTasksTable task) {
        // @Deprecated on the method or on its declaring class counts; a task whose method cannot
        // be found is not deprecated.
        return scheduledTaskMethodFinder.findMethod(task)
                .map(method -> method.isAnnotationPresent(Deprecated.class) || method.getDeclaringClass().isAnnotationPresent(Deprecated.class))
                .orElse(false);
    }
}
