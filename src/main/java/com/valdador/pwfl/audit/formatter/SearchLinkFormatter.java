/*
 * Describes a link search in the audit log. The link id at lines[0].varValue becomes the link
 * name, or stays as the id when LinkService returns no link. With the NEW_DOCUMENT_SEARCH_RESULTS
 * feature on, the searched classes and the start and finish dates get named entries, and every
 * other non-blank parameter is copied under its own key. A missing or non-numeric id makes
 * Long.valueOf throw, which is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchLinkFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(SearchLinkFormatter.class);
    private final String linkIdKey = "lines[0].varValue";
    private final String searchedDocumentClassesKey = "searchedDocumentClasses";
    private final String dateStartKey = "dateStart";
    private final String dateFinishKey = "dateFinish";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String linkId = map.get(linkIdKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
            if (link != null) {
                formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
            } else {
                formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
            }

            // With the feature off, only the link entry is returned and the caller's map is left
            // unchanged.
            if (!SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.NEW_DOCUMENT_SEARCH_RESULTS)) {
                return formattedMap;
            }
            // Each of these three is added only when non-blank, so an absent date yields no
            // DATE_START or DATE_FINISH entry.
            if (StringUtils.isNotBlank(map.get(searchedDocumentClassesKey))) {
                formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), map.get(searchedDocumentClassesKey));
            }
            if (StringUtils.isNotBlank(map.get(dateStartKey))) {
                formattedMap.put(AuditParamsNames.DATE_START.toString(), map.get(dateStartKey));
            }
            if (StringUtils.isNotBlank(map.get(dateFinishKey))) {
                formattedMap.put(AuditParamsNames.DATE_FINISH.toString(), map.get(dateFinishKey));
            }
            // The four handled keys are removed from the caller's map before the loop, so the
            // generic copy does not repeat them under their raw names. The loop then skips blank
            // values and the text "null"; for example, a leftover key whose value is "null" is
            // dropped.
            map.remove(linkIdKey);
            map.remove(searchedDocumentClassesKey);
            map.remove(dateStartKey);
            map.remove(dateFinishKey);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!StringUtils.isBlank(entry.getValue()) && !"null".equals(entry.getValue())) {
                    formattedMap.put(entry.getKey(), entry.getValue());
                }
            }
            return formattedMap;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
