/*
 * Looks up an activity by id inside its own Hibernate transaction and keeps the activity's name
 * and its process's name. It does so only when the activity belongs to the given process;
 * otherwise both names stay null.
 */
package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import lombok.Getter;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * The names of an activity and its process, for audit entries.
 */
@Getter
public class ActivityDef {

    private String processName;
    private String activityName;

    public ActivityDef(String processId, String activityId) {
        // The template opens a transaction around the lookup, so the current session is bound even
        // when this constructor runs outside a transactional method.
        new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager()).executeWithoutResult(status -> {
            Activity activity = TransactionManagerFactory.getHibernateTransactionManager().getSessionFactory()
                    .getCurrentSession().get(Activity.class, activityId);
            // A missing activity, or one belonging to another process, leaves both fields null
            // rather than throwing.
            if (activity != null && activity.getProcess().getProcessId().equals(processId)) {
                processName = activity.getProcess().getName();
                activityName = activity.getName();
            }
        });
    }
}
