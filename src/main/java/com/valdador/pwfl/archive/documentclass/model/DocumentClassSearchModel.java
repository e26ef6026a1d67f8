package com.valdador.pwfl.archive.documentclass.model;

import java.util.List;

/**
 * Criteria of a search in a document class: values of its indexes (by index id), the owner, the
 * date added to the archive and the additional filters "description" and "fileName" of the file.
 */
public record DocumentClassSearchModel(List<DocumentSearchVariableSearchModel> indexFilters,
                                       DocumentSearchVariableSearchModel owner,
                                       DocumentSearchVariableSearchModel addToArchiveDate,
                                       List<DocumentSearchVariableSearchModel> additionalFilters) {

    public DocumentClassSearchModel {
        indexFilters = indexFilters == null ? List.of() : indexFilters;
        additionalFilters = additionalFilters == null ? List.of() : additionalFilters;
    }
}
