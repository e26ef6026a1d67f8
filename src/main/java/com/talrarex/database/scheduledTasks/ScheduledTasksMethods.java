package com.talrarex.database.scheduledTasks;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

/**
 * Reads and changes the stored scheduled tasks, each call in a transaction of its own.
 */
public class ScheduledTasksMethods {

    public static List<ScheduledTasksTable> getAllScheduledTasks() {
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<ScheduledTasksTable>>) session ->
                session.createQuery("from ScheduledTasksTable order by id", ScheduledTasksTable.class).list());
    }

    public static void changeScheduledTaskParameter(ScheduledTasksParametersTable parameter) {
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.merge(parameter);
        });
    }
}
