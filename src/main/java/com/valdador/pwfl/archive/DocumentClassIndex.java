package com.valdador.pwfl.archive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An index of a document class: a typed value that each document of the class may hold.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_docclass_index")
public class DocumentClassIndex {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private IndexType type;

    /**
     * The values of a list index, one a line.
     */
    @Column(name = "combo_values")
    private String values;

    @ManyToOne(optional = false)
    private DocumentClass documentClass;
}
