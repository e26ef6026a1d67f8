/*
 * Row of pm_process_header_field that ties one header field type to a process definition id and a
 * position; ProcessHeaderFieldService reads and rewrites these rows for each definition.
 */
package com.valdador.pwfl.administration.processHeaderField;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Something that the header of a definition's processes shows, at a position.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_process_header_field")
public class ProcessHeaderField {

    @Id
    @GeneratedValue
    private Long id;
    private String processDefId;

    /**
     * Stored by constant name, so renaming a constant no longer matches rows already stored.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ProcessHeaderFieldType type;

    private Integer position;
}
