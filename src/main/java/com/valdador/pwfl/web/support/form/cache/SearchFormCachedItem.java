package com.valdador.pwfl.web.support.form.cache;

import com.valdador.pwfl.distinction.dto.DistinctionBase64;

import java.util.List;

/**
 * Cached item of the current search form. The encodedSearchForm value stored in this object is a
 * SearchFormModelDto serialized to JSON and encoded using Base64.
 */
public record SearchFormCachedItem(String encodedSearchForm, List<DistinctionBase64> distinctions, SearchResultActions searchResultActions) {
}
