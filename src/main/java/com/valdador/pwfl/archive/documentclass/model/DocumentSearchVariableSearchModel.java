package com.valdador.pwfl.archive.documentclass.model;

/**
 * One criterion of a document search: what it filters (such as an index id) and its value.
 */
public record DocumentSearchVariableSearchModel(String id, ValueSearchModel value) {

    /**
     * "on" when the criterion's column is shown in results, otherwise "".
     */
    public static String showColumn(DocumentSearchVariableSearchModel criterion) {
        return criterion != null && criterion.value() != null && criterion.value().getExtraValueSearchModel() != null
                && criterion.value().getExtraValueSearchModel().isShowColumn() ? "on" : "";
    }
}
