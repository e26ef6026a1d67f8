/*
 * Keeps per-session search form state in a Guava cache stored under the HTTP session attribute
 * "searchFormCache", keyed by search id. Entries expire four hours after last access.
 * cacheSearchForm writes entries. The readers either take a session or fetch the current one
 * through SessionUtils, get the cache through getCache, and look up the id. Several readers
 * reverse the stored encoding (Base64 decode, UTF-8 text, Jackson JSON into SearchFormModelDto)
 * and may pass the DTO to AdvanceVariableFormBuilder. A missing id yields an empty Optional, an
 * empty list or null, not an exception.
 */
package com.valdador.pwfl.web.support.form.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.distinction.dto.DistinctionBase64;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.util.SessionUtils;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(SearchFormCache.class)
public class SearchFormCache {

    @Autowired
    private AdvanceVariableFormBuilder advanceVariableFormBuilder;

    /**
     * Returns the cache already in the session attribute, or a new one when the attribute is
     * unset. Either way the cache is written back to the attribute, so later calls in the same
     * session get the same instance. The cast is unchecked: any object under that attribute is
     * treated as a cache of this key and value type.
     */
    public Cache<String, SearchFormCachedItem> getCache(HttpSession session) {
        Optional<Object> cacheAttribute = Optional.ofNullable(session.getAttribute("searchFormCache"));
        Cache<String, SearchFormCachedItem> cache =
                (Cache<String, SearchFormCachedItem>) cacheAttribute.orElse(generateCache());
        session.setAttribute("searchFormCache", cache);
        return cache;
    }

    /**
     * Looks in the current request's session, not a passed one; true only while an entry exists
     * for the id.
     */
    public boolean containsSearchId(String searchId) {
        return getValueFromCache(searchId).isPresent();
    }

    /**
     * Expiry is access-based, so reading or writing an entry restarts its four-hour timer. A
     * search left untouched for four hours disappears, and the getters then return empty. No size
     * limit is set. The raw Object types let getCache cast the result to its typed form.
     */
    private Cache<Object, Object> generateCache() {
        return CacheBuilder.newBuilder().expireAfterAccess(4L, TimeUnit.HOURS).build();
    }

    /**
     * Replaces any earlier item under the same searchId; Guava's put rejects a null key or value
     * with NullPointerException.
     */
    public void cacheSearchForm(HttpSession session,
                                String searchId,
                                SearchFormCachedItem searchFormCachedItem) {
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        cache.put(searchId, searchFormCachedItem);
    }

    public Optional<SearchFormCachedItem> getValueFromCache(HttpSession session, String searchId) {
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        return Optional.ofNullable(cache.asMap().get(searchId));
    }

    public Optional<SearchFormCachedItem> getValueFromCache(String searchId) {
        HttpSession session = SessionUtils.getCurrentSession();
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        return Optional.ofNullable(cache.asMap().get(searchId));
    }

    /**
     * The decode chain can fail in two ways: invalid Base64 throws IllegalArgumentException, and
     * malformed JSON makes readValue throw an IOException that reaches the caller. A null array
     * from the builder becomes an empty Optional.
     */
    public Optional<AdvanceVariableForm[]> getSearchVariablesFromCache(String searchId) throws IOException {
        HttpSession session = SessionUtils.getCurrentSession();
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        Optional<SearchFormCachedItem> searchFormCachedItem = Optional.ofNullable(cache.asMap().get(searchId));
        if (searchFormCachedItem.isPresent()) {
            byte[] decodedBytes = Base64.getDecoder().decode(searchFormCachedItem.get().encodedSearchForm().getBytes(StandardCharsets.UTF_8));
            String searchModelForm = new String(decodedBytes, StandardCharsets.UTF_8);
            SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
            return Optional.ofNullable(advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto));
        }
        return Optional.empty();
    }

    /**
     * Decodes the same stored form as getSearchVariablesFromCache but builds forms only from the
     * DTO's extras sub-model.
     */
    public Optional<AdvanceVariableForm[]> getSearchExtrasFromCache(String searchId) throws IOException {
        HttpSession session = SessionUtils.getCurrentSession();
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        Optional<SearchFormCachedItem> searchFormCachedItem = Optional.ofNullable(cache.asMap().get(searchId));
        if (searchFormCachedItem.isPresent()) {
            byte[] decodedBytes = Base64.getDecoder().decode(searchFormCachedItem.get().encodedSearchForm().getBytes(StandardCharsets.UTF_8));
            String searchModelForm = new String(decodedBytes, StandardCharsets.UTF_8);
            SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
            return Optional.ofNullable(advanceVariableFormBuilder.buildAdvanceVariableFormExtras(searchFormModelDto.getExtrasSearchModel()));
        }
        return Optional.empty();
    }

    @SneakyThrows
    public Optional<SearchFormModelDto> getSearchFormFromCache(String searchId) {
        HttpSession session = SessionUtils.getCurrentSession();
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        Optional<SearchFormCachedItem> searchFormCachedItem = Optional.ofNullable(cache.asMap().get(searchId));
        if (searchFormCachedItem.isPresent()) {
            byte[] decodedBytes = Base64.getDecoder().decode(searchFormCachedItem.get().encodedSearchForm().getBytes(StandardCharsets.UTF_8));
            String searchModelForm = new String(decodedBytes, StandardCharsets.UTF_8);
            SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
            return Optional.ofNullable(searchFormModelDto);
        }
        return Optional.empty();
    }

    /**
     * Distinctions are stored as a plain list, with no decoding. A missing entry and an entry
     * holding a null list both give an empty list.
     */
    @SneakyThrows
    public List<DistinctionBase64> getDistinctionsFromCache(String searchId) {
        HttpSession session = SessionUtils.getCurrentSession();
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        Optional<SearchFormCachedItem> searchFormCachedItem = Optional.ofNullable(cache.asMap().get(searchId));
        if (searchFormCachedItem.isPresent()) {
            return Optional.ofNullable(searchFormCachedItem.get().distinctions())
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    /**
     * Unlike the other getters this returns null, not an empty Optional, when the entry is missing
     * or holds no actions, so callers must check for null.
     */
    @Nullable
    @SneakyThrows
    public SearchResultActions getSearchResultActionsFromCache(String searchId) {
        HttpSession session = SessionUtils.getCurrentSession();
        Cache<String, SearchFormCachedItem> cache = getCache(session);
        return Optional.ofNullable(cache.asMap().get(searchId))
                .map(SearchFormCachedItem::searchResultActions)
                .orElse(null);
    }
}
