/*
 * Row linking a scheduled task, by its id value, to a plug-in id; ScheduledTaskComponentService
 * looks it up by task id.
 */
package com.valdador.pwfl.administration.scheduledtask.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The plug-in whose component a scheduled task runs.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_scheduled_task_component")
public class ScheduledTaskComponentEntity {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * A plain id, not a mapped association.
     */
    private Long scheduledTaskId;
    private String pluginId;
}
