/*
 * Maps an archived document to pm_document: one required file and document class, an owner and
 * creation date, and index values stored as text in pm_document_index keyed by index id.
 * getIndexes pairs those stored texts with the class's index definitions and parses each one with
 * its IndexType.
 */
package com.valdador.pwfl.archive;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * An archived document: a file of a document class with the values of the class's indexes.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_document")
public class WfDocument {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(optional = false)
    private DocumentClass documentClass;

    /**
     * FileService.deleteFile removes the documents that refer to a file before it removes the file
     * itself.
     */
    @OneToOne(optional = false)
    private WfFile file;

    private String owner;
    private Date createDate;

    /**
     * Stored index values by the id of the DocumentClassIndex.
     */
    @ElementCollection
    @CollectionTable(name = "pm_document_index", joinColumns = @JoinColumn(name = "document_id"))
    @MapKeyColumn(name = "index_id")
    @Column(name = "index_value")
    private Map<Long, String> indexValues = new HashMap<>();

    public Long getDocumentClassId() {
        return documentClass.getId();
    }

    /**
     * Follows the class's index order by id and skips indexes with no stored entry. A blank stored
     * text gives a null value. List choices come from splitting the index values on newlines, so
     * "A\nB" gives [A, B]. A number or date that fails to parse raises InvalidIndexValueException
     * from IndexType.parse.
     */
    public List<IndexInfo> getIndexes() {
        return documentClass.getIndexes().stream()
                .filter(index -> indexValues.containsKey(index.getId()))
                .map(index -> new IndexInfo(index.getId(), index.getName(), index.getType().parse(indexValues.get(index.getId())),
                        index.getType(), index.getValues() == null ? null : Arrays.asList(index.getValues().split("\n"))))
                .toList();
    }
}
