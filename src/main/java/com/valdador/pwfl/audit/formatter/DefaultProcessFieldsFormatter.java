/*
 * Builds the ordered audit display map for saving default process fields. The process definition
 * id is always included. The activity definition id and the saved, updated and deleted values are
 * added only when not blank. All values are copied unchanged under AuditParamsNames constant
 * names, and any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for saving default process fields.
 */
public class DefaultProcessFieldsFormatter extends Formatter {
	private static final Logger log = LoggerFactory.getLogger(DefaultProcessFieldsFormatter.class);

	private final String processDefIdKey = "processDefId";
	private final String activityDefIdKey = "activityDefId";
	private final String savedKey = "saved";
	private final String updatedKey = "updated";
	private final String deletedKey = "deleted";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String processDefId = map.get(processDefIdKey);
			String activityDefId = map.get(activityDefIdKey);
			String saved = map.get(savedKey);
			String updated = map.get(updatedKey);
			String deleted = map.get(deletedKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			// The process definition id has no blank check, so it appears even when null. For
			// example, a map holding only "saved"="x" yields PROCESS_DEF_ID=null followed by
			// NEW=x.
			formattedMap.put(AuditParamsNames.PROCESS_DEF_ID.toString(), processDefId);
			if (StringUtils.isNotBlank(activityDefId))
				formattedMap.put(AuditParamsNames.ACTIVITY_DEF_ID.toString(), activityDefId);
			if (StringUtils.isNotBlank(saved))
				formattedMap.put(AuditParamsNames.NEW.toString(), saved);
			if (StringUtils.isNotBlank(updated))
				formattedMap.put(AuditParamsNames.UPDATED.toString(), updated);
			if (StringUtils.isNotBlank(deleted))
				formattedMap.put(AuditParamsNames.DELETED.toString(), deleted);

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
