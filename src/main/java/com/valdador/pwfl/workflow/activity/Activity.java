/*
 * JPA entity for an activity row in pm_activity, tied to exactly one process and to a set of
 * assignee user names kept in a separate table.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessEntity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An activity of a process, assigned to users.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_activity")
public class Activity {

    @Id
    @Column(name = "id")
    private String activityId;

    @ManyToOne(optional = false)
    private ProcessEntity process;

    private String activityDefinitionId;
    private String name;
    private String description;

    /**
     * Stored as the constant's name in a VARCHAR column, so renaming a constant leaves rows
     * already saved unreadable.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ActivityState state;

    private Date createdTime;
    private Date lastStateTime;

    /**
     * Each assignee is one pm_activity_assignee row of activity_id and user_name; being a set, a
     * name appears at most once.
     */
    @ElementCollection
    @CollectionTable(name = "pm_activity_assignee", joinColumns = @JoinColumn(name = "activity_id"))
    @Column(name = "user_name")
    private Set<String> assignees = new HashSet<>();
}
