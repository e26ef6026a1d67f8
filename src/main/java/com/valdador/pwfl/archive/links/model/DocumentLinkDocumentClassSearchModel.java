package com.valdador.pwfl.archive.links.model;

/**
 * A document class searched in a document set.
 */
public record DocumentLinkDocumentClassSearchModel(Long id) {
}
