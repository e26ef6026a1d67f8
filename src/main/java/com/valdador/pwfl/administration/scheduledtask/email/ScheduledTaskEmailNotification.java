/*
 * Entity holding one email address to notify about a scheduled task, stored in
 * pm_scheduled_task_email_notification.
 */
package com.valdador.pwfl.administration.scheduledtask.email;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Who is told about a scheduled task's runs: a email.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_scheduled_task_email_notification")
public class ScheduledTaskEmailNotification {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * optional = false marks the task as required for each row.
     */
    @ManyToOne(optional = false)
    private ScheduledTasksTable task;

    /**
     * Free text; no format is checked here.
     */
    private String email;
}
