/*
 * Stores one row per method parameter, linked to its task through scheduled_task_id.
 */
package com.talrarex.database.scheduledTasks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored value of a scheduled task's method parameter, by position. Arrays are stored as JSON.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_scheduled_task_parameter")
public class ScheduledTasksParametersTable {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * This relation writes the scheduled_task_id column.
     */
    @ManyToOne
    @JoinColumn(name = "scheduled_task_id")
    private ScheduledTasksTable scheduled_task;

    /**
     * Read-only copy of the same column, left out of inserts and updates, so it is filled only
     * when the row is loaded and stays null on a new object.
     */
    @Column(name = "scheduled_task_id", insertable = false, updatable = false)
    private Long scheduled_task_id;

    private String parameter_type;

    @Column(length = 4000)
    private String parameter_value;

    private Integer parameter_position;

    /**
     * Leaves the id to be generated and scheduled_task_id unset; on insert, the task given here
     * supplies the column.
     */
    public ScheduledTasksParametersTable(ScheduledTasksTable task, String type, String value, Integer position) {
        this.scheduled_task = task;
        this.parameter_type = type;
        this.parameter_value = value;
        this.parameter_position = position;
    }
}
