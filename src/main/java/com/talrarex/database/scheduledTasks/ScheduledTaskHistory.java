package com.talrarex.database.scheduledTasks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A run of a scheduled task: when it started and finished, and what came of it.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_scheduled_task_history")
public class ScheduledTaskHistory {

    @Id
    @GeneratedValue
    private Long id;

    private Long taskId;
    private Date startDate;
    private Date finishDate;
    private boolean success;

    @Column(length = 4000)
    private String result;
}
