package com.valdador.pwfl.administration.processField;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A variable that is shown among the fields of a process, or of one of its activities.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_process_field")
public class ProcessField {

    @Id
    @GeneratedValue
    private Long id;
    private String processDefId;
    private String activityDefId;
    private String variableId;
    private Integer position;
}
