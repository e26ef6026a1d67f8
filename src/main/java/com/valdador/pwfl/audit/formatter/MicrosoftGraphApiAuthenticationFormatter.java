/*
 * Builds the audit display entries for a Microsoft Graph API authentication configuration. Only id
 * and name are read: blank values are skipped, and the name's "old;new" change is rendered as "old
 * > new". Any exception is logged and results in an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicrosoftGraphApiAuthenticationFormatter extends Formatter {
	
	private final static Logger log = LoggerFactory.getLogger(MicrosoftGraphApiAuthenticationFormatter.class);
	
	private final String idKey = "id";
	private final String nameKey = "name";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		try {
			String id = values.get(idKey);
			String name = values.get(nameKey);
			LinkedHashMap<String, String> formattedValues = new LinkedHashMap<>();
			if (StringUtils.isNotBlank(id))	{
				formattedValues.put(AuditParamsNames.CONFIGURATION_ID.name(), id);
			}
			// Entries go in id-then-name order, which the LinkedHashMap preserves.
			if (StringUtils.isNotBlank(name)) {
				formattedValues.put(AuditParamsNames.CONFIGURATION_NAME.name(), getCustomName(name));
			}
			return formattedValues;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
