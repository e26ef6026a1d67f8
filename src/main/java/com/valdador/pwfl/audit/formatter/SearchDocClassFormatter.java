/*
 * Describes a document-class search in the audit log. The class id stored at lines[0].varValue is
 * resolved to the class name, or kept as the id when no class is found. When the
 * NEW_DOCUMENT_SEARCH_RESULTS experimental feature is on, the remaining search parameters are
 * copied through under their original keys. Any exception, including one from a missing or
 * non-numeric id, is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDocClassFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(SearchDocClassFormatter.class);
    private final String documentClassIdKey = "lines[0].varValue";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // Created outside the try, but the catch returns a fresh map, so entries added before a
        // failure are discarded.
        LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
        try {
            String documentClassId = map.get(documentClassIdKey);
            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
            if (documentClass != null) {
                formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.name(), documentClass.getName());
            } else {
                formattedMap.put(AuditParamsNames.DOC_CLASS_ID.name(), documentClassId);
            }
            if (!SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.NEW_DOCUMENT_SEARCH_RESULTS)) {
                return formattedMap;
            }
            // Removing the id key first keeps it from being copied again under its raw name, and
            // this changes the caller's map. The loop then skips entries whose value is blank or
            // the text "null".
            map.remove(documentClassIdKey);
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
