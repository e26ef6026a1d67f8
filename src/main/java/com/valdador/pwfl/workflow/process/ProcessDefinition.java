package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A process definition of an XPDL package that processes were started from.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_process_definition")
public class ProcessDefinition {

    @Id
    @GeneratedValue
    private Long id;

    @Column(nullable = false, unique = true)
    private String processDefinitionId;

    private String packageId;
    private String name;
}
