/*
 * Builds the audit entries for a saved search view. The id, name and description are copied as
 * given, and five on/off options are turned into localized message texts. It adds every entry even
 * when the input lacks it, so the id, name and description may map to null. A blank option counts
 * as FALSE before its message key is built, and any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveViewFormatter extends Formatter {

    public static Logger log = Logger.getLogger(SaveViewFormatter.class);

    private final String viewIdKey = "viewId";
    private final String nameKey = "searchViewName";
    private final String descriptionKey = "searchViewDescr";
    private final String showFormOnResultKey = "showFormOnResult";
    private final String showSearchResultOnResultKey = "showSearchResultOnResult";
    private final String acceptManyTasksKey = "acceptManyTasks";
    private final String acceptFromAllPagesKey = "acceptFromAllPages";
    private final String showOnlyLatestActivityDetailsKey = "showOnlyLatestActivityDetails";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {

        try {
            // The five option flags are read as text; validateBooleanParam replaces missing or
            // blank ones before toUpperCase, which would otherwise throw on null.
            String showFormOnResult = map.get(showFormOnResultKey);
            String showSearchResultOnResult = map.get(showSearchResultOnResultKey);
            String acceptManyTasks = map.get(acceptManyTasksKey);
            String acceptFromAllPages = map.get(acceptFromAllPagesKey);
            String showOnlyLatestActivityDetails = map.get(showOnlyLatestActivityDetailsKey);

            showFormOnResult = validateBooleanParam(showFormOnResult);
            showSearchResultOnResult = validateBooleanParam(showSearchResultOnResult);
            acceptManyTasks = validateBooleanParam(acceptManyTasks);
            acceptFromAllPages = validateBooleanParam(acceptFromAllPages);
            showOnlyLatestActivityDetails = validateBooleanParam(showOnlyLatestActivityDetails);

            // Resolved once from the current request context and reused for all five message
            // lookups.
            Locale locale = LocaleContextHolder.getLocale();

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewIdKey));
            formattedMap.put(AuditParamsNames.VIEW_NAME.toString(), map.get(nameKey));
            formattedMap.put(AuditParamsNames.VIEW_DESCR.toString(), map.get(descriptionKey));
            // Each option becomes the key AUDIT_PARAM_VALUE_ plus its upper-cased value: "true"
            // gives AUDIT_PARAM_VALUE_TRUE, and a blank value gives AUDIT_PARAM_VALUE_FALSE. Any
            // other text, such as "yes", gives AUDIT_PARAM_VALUE_YES and is looked up as is.
            formattedMap.put(AuditParamsNames.VIEW_SHOW_FORM.toString(),
                    MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(showFormOnResult.toUpperCase()), locale));
            formattedMap.put(AuditParamsNames.VIEW_SHOW_SEARCH.toString(),
                    MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(showSearchResultOnResult.toUpperCase()), locale));
            formattedMap.put(AuditParamsNames.VIEW_ACCEPT_MANY_TASKS.toString(),
                    MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(acceptManyTasks.toUpperCase()), locale));
            formattedMap.put(AuditParamsNames.ACCEPT_FROM_ALL_PAGES.toString(),
                    MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(acceptFromAllPages.toUpperCase()), locale));
            formattedMap.put(AuditParamsNames.SHOW_ONLY_LATEST_ACTIVITY_DETAILS.toString(),
                    MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(showOnlyLatestActivityDetails.toUpperCase()), locale));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Defaults a null or blank flag to "FALSE"; any other value, including non-boolean text, is
     * returned unchanged.
     */
    private String validateBooleanParam(String param) {
        if (StringUtils.isBlank(param))
            return "FALSE";
        return param;
    }
}
