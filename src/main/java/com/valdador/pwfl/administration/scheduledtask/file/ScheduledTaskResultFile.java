package com.valdador.pwfl.administration.scheduledtask.file;

import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A file that a run of a scheduled task left as its result.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_scheduled_task_result_file")
public class ScheduledTaskResultFile {

    @Id
    @GeneratedValue
    private Long id;

    private Long historyId;

    @ManyToOne(optional = false)
    private CustomFileEntity file;
}
