/*
 * Maps a document set to pm_link: a name and description, the document classes it spans through
 * the pm_link_docclass join table, and its own indexes in id order.
 */
package com.valdador.pwfl.archive;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A document set: documents of several classes searched together by common indexes.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_link")
public class Link {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String description;

    @ManyToMany
    @JoinTable(name = "pm_link_docclass")
    private List<DocumentClass> documentClasses = new ArrayList<>();

    /**
     * Owned by LinkIndex.link, so setting that field is what ties an index to this set.
     */
    @OneToMany(mappedBy = "link")
    @OrderBy("id")
    private List<LinkIndex> indexes = new ArrayList<>();
}
