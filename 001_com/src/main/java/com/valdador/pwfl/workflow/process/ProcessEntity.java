package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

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

    @Id
    @Column(name = "id")
    private String processId;

    @ManyToOne(optional = false)
    private ProcessDefinition processDefinition;

    private String name;
    private String description;
    private String initiator;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ProcessState state;

    private Date createdTime;
    private Date lastStateTime;
}
