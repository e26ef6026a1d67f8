/*
 * Maps a document class to pm_docclass. It holds settings for file size, expiration, encryption,
 * compression and indexing, the directory where files are kept, a position in the class order, and
 * the index definitions that documents of the class carry.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A class of archived documents.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_docclass")
public class DocumentClass {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * DocumentClassService.createDocumentClass looks this name up first and throws
     * ServiceException if it is taken.
     */
    @Column(nullable = false, unique = true)
    private String name;

    private String description;

    /**
     * In kilobytes.
     */
    private Long maxFileSize;

    /**
     * The value of an ExpirationType, or "" when documents do not expire.
     */
    private String expirationType = "";
    private String expiration;

    @ManyToOne
    private Directory directory;

    private boolean indexing;
    private boolean encoding;
    private boolean compressing;

    /**
     * The name of a CipherAlgorithm.
     */
    private String cipherAlgorithm;
    private Long keyLength = 0L;
    private String logicalConnection;
    private String iconName;
    private String iconColor;
    private String indexPath;
    /**
     * Position in class lists. getAll sorts by it and then by id. createDocumentClass sets it to
     * the largest value plus one, or 1 for the first class. moveUpDocumentClass swaps it with the
     * class before.
     */
    private Long orderId;

    /**
     * Kept out of JSON. The mapping is owned by DocumentClassIndex.documentClass, so only that
     * field links an index to its class.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "documentClass")
    @OrderBy("id")
    private List<DocumentClassIndex> indexes = new ArrayList<>();
}
