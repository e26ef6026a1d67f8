/*
 * Entity tying one user to a scheduled task for notifications, stored in
 * pm_scheduled_task_user_notification.
 */
package com.valdador.pwfl.administration.scheduledtask.email;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Who is told about a scheduled task's runs: a user.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_scheduled_task_user_notification")
public class ScheduledTaskUserNotification {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * optional = false marks the task, like the user below, as required.
     */
    @ManyToOne(optional = false)
    private ScheduledTasksTable task;

    @ManyToOne(optional = false)
    private User user;
}
