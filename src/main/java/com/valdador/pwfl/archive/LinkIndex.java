package com.valdador.pwfl.archive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An index of a document set, standing for one index in each of its document classes.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_link_index")
public class LinkIndex {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    /**
     * The name of an IndexType.
     */
    private String type;

    @Column(name = "combo_values")
    private String values;

    @ManyToOne(optional = false)
    private Link link;

    @ManyToMany
    @JoinTable(name = "pm_link_index_docclass_index")
    private List<DocumentClassIndex> classIndexes = new ArrayList<>();
}
