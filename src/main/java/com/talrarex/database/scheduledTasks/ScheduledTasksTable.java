/*
 * Maps a scheduled task to the pm_scheduled_task table as a JPA entity, with accessors that Lombok
 * generates. Its parameter rows, user notifications and e-mail notifications are one-to-many lists
 * that load eagerly with the task. Only the parameter list cascades every operation and deletes
 * rows dropped from the list, and it comes back sorted by parameter_position.
 */
package com.talrarex.database.scheduledTasks;

import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A scheduled task: the method (class_name.method_name) that runs, when and how often, and its
 * stored parameter values.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_scheduled_task")
public class ScheduledTasksTable {

    /**
     * The persistence provider fills this in on the first save, so it is null until then.
     */
    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String description;
    private String class_name;
    private String method_name;
    private Boolean run_once = false;
    private Long periodValue;

    /**
     * Stored as the enum constant's name in a VARCHAR column, so renaming a PeriodUnit constant
     * stops existing rows from reading back.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private PeriodUnit periodUnit;

    /**
     * These flags start as false on a new instance, not null.
     */
    private Boolean is_active = false;
    private Boolean is_processing = false;
    private Boolean saveHistory = false;
    private Date first_run;
    private Date next_run;
    private Date last_run;
    private Integer startingHour;
    private Integer endingHour;
    private Long maxWorkingMinutes;

    /**
     * Saving the task saves its parameters, and removing one from this list deletes its row. The
     * parameter's scheduled_task field owns the link.
     */
    @OneToMany(mappedBy = "scheduled_task", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("parameter_position")
    private List<ScheduledTasksParametersTable> scheduled_tasks_parameters = new ArrayList<>();

    /**
     * Not cascaded: these notifications are saved and deleted on their own. The notification's
     * task field owns the link.
     */
    @OneToMany(mappedBy = "task", fetch = FetchType.EAGER)
    private List<ScheduledTaskUserNotification> userNotifications = new ArrayList<>();

    @OneToMany(mappedBy = "task", fetch = FetchType.EAGER)
    private List<ScheduledTaskEmailNotification> emailNotifications = new ArrayList<>();
}
