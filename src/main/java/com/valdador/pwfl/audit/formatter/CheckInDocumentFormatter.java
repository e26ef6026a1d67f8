/*
 * Builds the ordered audit display map for a document check-in. When both a process id and an
 * activity id are present, an ActivityDef built from them supplies the process and activity names.
 * Otherwise a document class id, if present, is looked up through the DocumentClassService from
 * ServiceFactory and shown by name, or as the raw id when no class is found. The file id follows
 * when present, and the description and comment are always added last.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for document check-in.
 */
public class CheckInDocumentFormatter extends Formatter {
    private static final Logger log = LoggerFactory.getLogger(CheckInDocumentFormatter.class);

    private final String processIdKey = "processId";
    private final String activityIdKey = "activityId";
    private final String documentClassIdKey = "docclassId";
    private final String descriptionKey = "description";
    private final String commentKey = "comment";
    private final String fileIdKey = "fileId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String processId = map.get(processIdKey);
            String activityId = map.get(activityIdKey);
            String description = map.get(descriptionKey);
            String comment = map.get(commentKey);
            String documentClassId = map.get(documentClassIdKey);
            String fileId = map.get(fileIdKey);

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            // The process/activity pair takes precedence, so the document class id is ignored
            // whenever both are set. When only one of the pair is set, the pair is skipped and the
            // class branch is tried instead.
            if (StringUtils.isNotBlank(processId) && StringUtils.isNotBlank(activityId)) {
                ActivityDef activityDef = new ActivityDef(processId, activityId);
                formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
                formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
            } else if (StringUtils.isNotBlank(documentClassId)) {
                DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
                // Long.valueOf throws NumberFormatException for text such as "abc". That reaches
                // the outer catch, so the whole map is lost, not just this entry.
                DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
                if (documentClass != null) {
                    formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
                } else {
                    formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
                }
            }
            if (StringUtils.isNotBlank(fileId)) {
                formattedMap.put(AuditParamsNames.FILE_ID.toString(), fileId);
            }

            // These two are put without a blank check, so a missing description or comment still
            // yields its key with a null value.
            formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), description);
            formattedMap.put(AuditParamsNames.COMMENT.toString(), comment);

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

}
