/*
 * Turns the criteria of a document class search into ordered name-to-value maps for audit
 * parameters. Each method builds a fresh LinkedHashMap, so parameters keep the order in which
 * filters arrive. Every searched value passes through describe, which yields the single value, a
 * "from - to" range or null. Index filters are keyed by their translated index name, and the other
 * filters by fixed keys or by their raw id.
 */
package com.valdador.pwfl.archive.documentclass.mapper;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Search criteria of a document class as audit parameters.
 */
@Component
@RequiredArgsConstructor
public class DocumentClassSearchModelMapper {

    private final DocumentClassService documentClassService;

    /**
     * The searched values by index name.
     */
    public Map<String, Object> getIndexFiltersAsMap(Long docClassId, List<DocumentSearchVariableSearchModel> indexFilters) {
        Map<String, Object> filters = new LinkedHashMap<>();
        for (DocumentSearchVariableSearchModel filter : indexFilters) {
            // The filter id must be a numeric index id, since Long.valueOf throws
            // NumberFormatException otherwise. When no translation comes back, the raw id becomes
            // the key. Two filters with the same name keep the first position but the last value.
            String name = documentClassService.getDocumentClassIndexTranslation(Long.valueOf(filter.id()), TranslatedFieldType.NAME);
            filters.put(StringUtils.defaultString(name, filter.id()), describe(filter));
        }
        return filters;
    }

    public Map<String, Object> getAuthorFilters(DocumentSearchVariableSearchModel owner) {
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("author", describe(owner));
        filters.put("showAuthor", DocumentSearchVariableSearchModel.showColumn(owner));
        return filters;
    }

    public Map<String, Object> getDateFilters(DocumentSearchVariableSearchModel addToArchiveDate) {
        Map<String, Object> filters = new LinkedHashMap<>();
        boolean searched = addToArchiveDate != null && addToArchiveDate.value() != null;
        // dateStart and dateFinish hold the raw bounds, not describe's joined form. Both are null
        // when no date criterion or value was sent.
        filters.put("dateStart", searched ? addToArchiveDate.value().getFrom() : null);
        filters.put("dateFinish", searched ? addToArchiveDate.value().getTo() : null);
        filters.put("showDate", DocumentSearchVariableSearchModel.showColumn(addToArchiveDate));
        return filters;
    }

    public Map<String, Object> getAdditionalFilters(List<DocumentSearchVariableSearchModel> additionalFilters) {
        Map<String, Object> filters = new LinkedHashMap<>();
        additionalFilters.forEach(filter -> filters.put(filter.id(), describe(filter)));
        return filters;
    }

    /**
     * Null for a missing criterion or value, so a filter that was sent empty still appears in the
     * map with a null value.
     */
    private static String describe(DocumentSearchVariableSearchModel filter) {
        return filter == null || filter.value() == null ? null : filter.value().describe();
    }
}
