/*
 * Turns the link index filters of a document set search into an ordered map for audit parameters.
 * Each entry is keyed by the translated link index name, or by the raw id when no translation is
 * found, and holds the value in describe's form or null. Filter ids must be numeric, since
 * Long.valueOf throws otherwise, and filters that share a name overwrite each other's value.
 */
package com.valdador.pwfl.archive.links.mapper;

import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Search criteria of a document set as audit parameters.
 */
@Component
@RequiredArgsConstructor
public class DocumentLinkSearchModelMapper {

    private final LinkService linkService;

    /**
     * The searched values by link index name.
     */
    public Map<String, Object> getFiltersMap(List<DocumentSearchVariableSearchModel> linkFilters) {
        Map<String, Object> filters = new LinkedHashMap<>();
        for (DocumentSearchVariableSearchModel filter : linkFilters) {
            String name = linkService.getLinkIndexTranslation(Long.valueOf(filter.id()), TranslatedFieldType.NAME);
            filters.put(StringUtils.defaultString(name, filter.id()), filter.value() == null ? null : filter.value().describe());
        }
        return filters;
    }
}
