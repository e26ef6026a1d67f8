/*
 * Searches the documents of a document set, a link that holds several document classes and maps
 * each of its indexes to one index per class. Documents come from
 * DocumentClassSearchService.documents for those classes of the set that the model names. They are
 * then filtered, sorted and paged by that service's static helpers, with each set index resolved
 * to the document's own class index through value. Only the date added and the set's index filters
 * are applied.
 */
package com.valdador.pwfl.archive.links.service;

import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.documentclass.service.DocumentClassSearchService;
import com.valdador.pwfl.archive.links.model.DocumentLinkDocumentClassSearchModel;
import com.valdador.pwfl.archive.links.model.DocumentLinkSearchModel;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Searches the documents of some classes of a document set by the set's indexes.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DocumentLinksSearchService {

    private final SessionFactory sessionFactory;
    private final DocumentClassSearchService documentClassSearchService;

    /**
     * A page of the matching documents, with the values of the set's indexes.
     *
     * @param orderBy 0 for the date added, 1 for the document class, n for the set's (n-1)-th index
     * @param sort    1 for descending, otherwise ascending
     */
    public CountedResult<DocumentData> search(Long linkId, DocumentLinkSearchModel model, Long start, Long limit,
                                              Long orderBy, Long sort) {
        Link link = sessionFactory.getCurrentSession().get(Link.class, linkId);
        // An unknown set id throws IllegalArgumentException rather than giving an empty result.
        if (link == null) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Nie_znaleziono_zbioru_dokumentow", linkId));
        }
        List<Long> searched = model.documentClasses().stream().map(DocumentLinkDocumentClassSearchModel::id).toList();
        // Keeps the set's classes that the model names, in the set's order. Requested ids that are
        // not in the set are ignored, and naming no class gives no documents.
        List<Long> classIds = link.getDocumentClasses().stream().map(DocumentClass::getId).filter(searched::contains).toList();
        List<LinkIndex> indexes = link.getIndexes();
        Function<String, LinkIndex> indexOf = DocumentClassSearchService.byId(indexes, LinkIndex::getId);
        List<WfDocument> found = documentClassSearchService.documents(classIds).stream()
                .filter(document -> DocumentClassSearchService.addedBetween(document, model.addToArchiveDate())
                        && model.linkFilters().stream().allMatch(filter -> {
                    LinkIndex index = indexOf.apply(filter.id());
                    return DocumentClassSearchService.matches(IndexType.getType(index.getType()), value(document, index), filter.value());
                }))
                .sorted(DocumentClassSearchService.order(orderBy == 1 ? document -> document.getDocumentClass().getName()
                        : orderBy > 1 && orderBy <= indexes.size() + 1 ? document -> {
                    LinkIndex index = indexes.get(orderBy.intValue() - 2);
                    return IndexType.getType(index.getType()).parse(value(document, index));
                } : WfDocument::getCreateDate, sort))
                .toList();
        return DocumentClassSearchService.page(found, start, limit, document -> {
            DocumentData data = DocumentClassSearchService.fill(new DocumentData(), document);
            for (LinkIndex index : indexes) {
                String value = value(document, index);
                // Only the set's indexes that have a value for this document are added, in the
                // set's index order.
                if (value != null) {
                    data.getAlIndecies().add(new IndexData(index.getId(), value));
                }
            }
            return data;
        });
    }

    /**
     * The document's value of the index of its class that the set's index stands for.
     */
    private static String value(WfDocument document, LinkIndex index) {
        // Picks the class index that belongs to the document's own class. The result is null when
        // the set index has no index for that class.
        return index.getClassIndexes().stream()
                .filter(classIndex -> classIndex.getDocumentClass().getId().equals(document.getDocumentClassId()))
                .map(DocumentClassIndex::getId)
                .map(document.getIndexValues()::get)
                .findFirst().orElse(null);
    }
}
