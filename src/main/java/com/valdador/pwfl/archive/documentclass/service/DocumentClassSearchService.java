/*
 * Searches the documents of a document class entirely in memory. documents loads every document of
 * the classes with its file and index values, the stream keeps those that pass every criterion
 * through matches and addedBetween, order sorts them, and page cuts out the requested slice while
 * counting all matches. The static helpers byId, matches, addedBetween, order, page and fill are
 * also used by the document set search, which feeds them its own indexes. The current file version
 * of each matched document comes from one further query made after filtering.
 */
package com.valdador.pwfl.archive.documentclass.service;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.model.ValueSearchModel;
import com.valdador.pwfl.archive.exception.DocumentClassNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Searches the documents of a class by their index values, owner, date and file.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DocumentClassSearchService {

    private final SessionFactory sessionFactory;

    /**
     * A page of the matching documents.
     *
     * @param start   the first result, from 0; null for 0
     * @param limit   the most results; null or 0 for all
     * @param orderBy 0 for the date added, n for the class's n-th index
     * @param sort    1 for descending, otherwise ascending
     */
    public CountedResult<ExtendedDocumentData> search(Long docClassId, DocumentClassSearchModel model, Long start, Long limit,
                                                      Long orderBy, Long sort) {
        DocumentClass documentClass = sessionFactory.getCurrentSession().get(DocumentClass.class, docClassId);
        // Session.get returns null for an unknown id, which becomes DocumentClassNotFoundException
        // rather than an empty result.
        if (documentClass == null) {
            throw new DocumentClassNotFoundException(MessageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", docClassId));
        }
        List<DocumentClassIndex> indexes = documentClass.getIndexes();
        // Looks up this class's indexes by their id as text. An index filter whose id is not an
        // index of this class throws IllegalArgumentException during filtering.
        Function<String, DocumentClassIndex> indexOf = byId(indexes, DocumentClassIndex::getId);
        // The owner and the additional filters are matched as TEXT, so they pass when the stored
        // value contains the searched value, ignoring case. A document must pass every criterion,
        // and a criterion that is missing passes.
        List<WfDocument> found = documents(List.of(docClassId)).stream()
                .filter(document -> matches(IndexType.TEXT, document.getOwner(), value(model.owner()))
                        && addedBetween(document, model.addToArchiveDate())
                        && model.additionalFilters().stream().allMatch(filter -> matches(IndexType.TEXT,
                        additionalValue(document, filter.id()), filter.value()))
                        && model.indexFilters().stream().allMatch(filter -> {
                    DocumentClassIndex index = indexOf.apply(filter.id());
                    return matches(index.getType(), document.getIndexValues().get(index.getId()), filter.value());
                }))
                .sorted(order(orderBy > 0 && orderBy <= indexes.size() ? document -> {
                    DocumentClassIndex index = indexes.get(orderBy.intValue() - 1);
                    return index.getType().parse(document.getIndexValues().get(index.getId()));
                } : WfDocument::getCreateDate, sort))
                .toList();
        // Fetched for all matched documents before paging and keyed by file id. A file with no
        // versions gets null.
        Map<Long, WfFileVersion> versions = currentVersions(found);
        return page(found, start, limit, document -> {
            ExtendedDocumentData data = fill(new ExtendedDocumentData(), document);
            // Copies every stored index value of the document, in the iteration order of its index
            // value map.
            document.getIndexValues().forEach((indexId, value) -> data.getAlIndecies().add(new IndexData(indexId, value)));
            data.setOwner(document.getOwner());
            data.setFileVersions(versions.get(document.getFile().getId()));
            return data;
        });
    }

    /**
     * The documents of the classes with their files and index values.
     */
    public List<WfDocument> documents(Collection<Long> docClassIds) {
        // Returns at once so that no query runs with an empty in-list.
        if (docClassIds.isEmpty()) {
            return List.of();
        }
        // distinct removes the duplicate rows that fetching the index value collection produces,
        // which would otherwise be one per value.
        return sessionFactory.getCurrentSession()
                .createQuery("select distinct d from WfDocument d join fetch d.file left join fetch d.indexValues"
                        + " where d.documentClass.id in :ids", WfDocument.class)
                .setParameter("ids", docClassIds)
                .list();
    }

    /**
     * Finds the indexes by the ids that filters give as text.
     *
     * @throws IllegalArgumentException from the lookup, for an unknown id
     */
    public static <T> Function<String, T> byId(List<T> indexes, Function<T, Long> id) {
        // Keys are the ids as strings because filter ids arrive as text. Collectors.toMap throws
        // IllegalStateException if two indexes share an id.
        Map<String, T> indexesById = indexes.stream().collect(Collectors.toMap(index -> id.apply(index).toString(), Function.identity()));
        return indexId -> {
            T index = indexesById.get(indexId);
            if (index == null) {
                throw new IllegalArgumentException(MessageHelper.getMessage("Nie_znaleziono_indeksu", indexId));
            }
            return index;
        };
    }

    /**
     * Whether the stored value is the searched one (for text, contains it, ignoring case) and lies
     * within the searched range.
     *
     * @throws com.valdador.pwfl.archive.exception.InvalidIndexValueException when a searched value
     *                                                                         is not of the type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean matches(IndexType type, String stored, ValueSearchModel filter) {
        // A missing filter matches every document.
        if (filter == null) {
            return true;
        }
        Comparable value = type.parse(stored);
        if (StringUtils.isNotBlank(filter.getValue())) {
            // For TEXT and LIST a searched value returns at once as a case-insensitive contains
            // test. In this case from and to are never checked, and a null stored value fails.
            if (type == IndexType.TEXT || type == IndexType.LIST) {
                return stored != null && stored.toLowerCase().contains(filter.getValue().toLowerCase());
            }
            // Other types need the parsed values to compare as equal; each bound that is given is
            // then checked in turn. A null parsed stored value fails the value and either bound.
            Comparable searched = type.parse(filter.getValue());
            if (value == null || value.compareTo(searched) != 0) {
                return false;
            }
        }
        // Both bounds are inclusive, so a value passes when from <= value <= to. Blank bounds are
        // skipped, so a filter with nothing filled in matches every document.
        if (StringUtils.isNotBlank(filter.getFrom())) {
            Comparable from = type.parse(filter.getFrom());
            if (value == null || value.compareTo(from) < 0) {
                return false;
            }
        }
        if (StringUtils.isNotBlank(filter.getTo())) {
            Comparable to = type.parse(filter.getTo());
            return value != null && value.compareTo(to) <= 0;
        }
        return true;
    }

    /**
     * Whether the day the document was added lies within the searched days; when the bounds are
     * given with their time (yyyy-MM-dd HH:mm:ss), whether the moment lies within them.
     */
    public static boolean addedBetween(WfDocument document, DocumentSearchVariableSearchModel date) {
        ValueSearchModel range = value(date);
        // A bound longer than ten characters means it carries a time. This is judged on from, or
        // on to when from is blank. Otherwise only the first ten characters of the formatted date,
        // the yyyy-MM-dd day, are compared as DATE, so a document added late on the last searched
        // day still matches.
        boolean withTime = range != null && StringUtils.length(StringUtils.defaultIfBlank(range.getFrom(), range.getTo())) > 10;
        return matches(withTime ? IndexType.DATETIME : IndexType.DATE, withTime ? date(document) : date(document).substring(0, 10), range);
    }

    /**
     * Orders by the key, nulls first; sort 1 is descending.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Comparator<WfDocument> order(Function<WfDocument, Comparable> key, Long sort) {
        // Ties on the key fall back to the document id, which keeps the order, and so the pages,
        // the same across calls. reversed flips the whole comparator, so with sort 1 nulls come
        // last and ties run by descending id.
        Comparator<WfDocument> order = Comparator.comparing(key, Comparator.nullsFirst(Comparator.naturalOrder()));
        order = order.thenComparing(WfDocument::getId);
        return sort != null && sort == 1 ? order.reversed() : order;
    }

    public static <T> CountedResult<T> page(List<WfDocument> found, Long start, Long limit, Function<WfDocument, T> mapper) {
        // A start beyond the end is clamped to the size, which gives an empty page. For example,
        // with 25 matches, start 20 and limit 10 give from 20 and to min(25, 30) = 25, so the page
        // holds five items and the count is 25.
        int from = (int) Math.min(start == null ? 0 : start, found.size());
        int to = limit == null || limit == 0 ? found.size() : (int) Math.min(found.size(), from + Math.min(limit, found.size()));
        return new CountedResult<>(found.size(), found.subList(from, to).stream().map(mapper)
                .collect(Collectors.toCollection(ArrayList::new)));
    }

    public static <T extends DocumentData> T fill(T data, WfDocument document) {
        data.setLDocumentId(document.getId());
        data.setLFileId(document.getFile().getId());
        data.setLDocClassId(document.getDocumentClassId());
        data.setDocClassViewName(document.getDocumentClass().getName());
        data.setSDocumentDate(date(document));
        return data;
    }

    /**
     * Creates a new SimpleDateFormat on each call, because that class keeps state and is not
     * thread-safe. Formatting uses the JVM's default time zone.
     */
    private static String date(WfDocument document) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(document.getCreateDate());
    }

    private static ValueSearchModel value(DocumentSearchVariableSearchModel criterion) {
        return criterion == null ? null : criterion.value();
    }

    /**
     * Only "description" and "fileName" are known. Any other additional filter id throws
     * IllegalArgumentException during filtering.
     */
    private static String additionalValue(WfDocument document, String filter) {
        return switch (filter) {
            case "description" -> document.getFile().getDescription();
            case "fileName" -> document.getFile().getFileName();
            default -> throw new IllegalArgumentException(MessageHelper.getMessage("Nieznany_filtr", filter));
        };
    }

    private Map<Long, WfFileVersion> currentVersions(List<WfDocument> documents) {
        if (documents.isEmpty()) {
            return Map.of();
        }
        return sessionFactory.getCurrentSession()
                .createQuery("from WfFileVersion v where v.file.id in :ids", WfFileVersion.class)
                .setParameter("ids", documents.stream().map(document -> document.getFile().getId()).toList())
                .list().stream()
                .collect(Collectors.toMap(version -> version.getFile().getId(), Function.identity(),
                        (first, second) -> first.getVersion() > second.getVersion() ? first : second));
    }
}
