/*
 * Builds the ordered audit display map for editing document indexes. A non-blank document class id
 * is looked up through the DocumentClassService from ServiceFactory and shown by class name, or
 * kept as the raw id when no class is found. A non-blank file id is then added. Any exception is
 * logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for editing document indexes.
 */
public class EditDocumentIndexesFormatter extends Formatter {
	private static final Logger log = LoggerFactory.getLogger(EditDocumentIndexesFormatter.class);

	private final String documentClassIdKey = "docclassId";
	private final String fileIdKey = "fileId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String fileId = map.get(fileIdKey);
			String documentClassId = map.get(documentClassIdKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			if (StringUtils.isNotBlank(documentClassId)) {
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				// A non-numeric id makes Long.valueOf throw, and the catch returns a fresh empty
				// map, so the file id entry is lost as well.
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

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
