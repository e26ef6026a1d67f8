package com.valdador.pwfl.archive.links.model;

import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.List;

/**
 * Criteria of a search in a document set: the classes searched, the date added to the archive and
 * values of the set's indexes (by link index id).
 */
public record DocumentLinkSearchModel(List<DocumentLinkDocumentClassSearchModel> documentClasses,
                                      DocumentSearchVariableSearchModel addToArchiveDate,
                                      List<DocumentSearchVariableSearchModel> linkFilters) {

    public DocumentLinkSearchModel {
        documentClasses = documentClasses == null ? List.of() : documentClasses;
        linkFilters = linkFilters == null ? List.of() : linkFilters;
    }
}
