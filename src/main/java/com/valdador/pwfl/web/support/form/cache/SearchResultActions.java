/*
 * Three boolean flags held in each SearchFormCachedItem and read back by
 * getSearchResultActionsFromCache.
 */
package com.valdador.pwfl.web.support.form.cache;

public record SearchResultActions(
        boolean groupAcceptance,
        boolean showOnlyLatestActivityDetails,
        boolean acceptFromAllPages) {
}
