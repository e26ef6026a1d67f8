/*
 * JPA entity for a process in pm_process, tied to one required definition; its variables are an
 * eagerly loaded map in pm_process_variable, keyed by variable_id, with values of up to 4000
 * characters.
 */
package com.valdador.pwfl.workflow.process;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A process started from a definition.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_process")
public class ProcessEntity {

    /**
     * ProcessService.createProcess builds this id from the definition id, an underscore and a
     * random UUID.
     */
    @Id
    @Column(name = "id")
    private String processId;

    @ManyToOne(optional = false)
    private ProcessDefinition processDefinition;

    private String name;
    private String description;
    private String initiator;

    /**
     * Stored as the constant's name in a VARCHAR column, so renaming a constant leaves rows
     * already saved unreadable.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ProcessState state;

    /**
     * ProcessService.getProcesses orders its results by this value.
     */
    private Date createdTime;
    private Date lastStateTime;

    /**
     * The values of the process's variables, as text, by variable id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_process_variable", joinColumns = @JoinColumn(name = "process_id"))
    @MapKeyColumn(name = "variable_id")
    @Column(name = "variable_value", length = 4000)
    private Map<String, String> variables = new HashMap<>();
}
