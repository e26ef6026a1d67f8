/*
 * Builds the audit display entries for a Google API authentication configuration from three fixed
 * input keys, skipping blank values. The id is stored as given, while the name and
 * default-configuration flag go through getCustomName, which turns "old;new" into "old > new". Any
 * exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleApiAuthenticationFormatter extends Formatter {
	
	private final static Logger log = LoggerFactory.getLogger(GoogleApiAuthenticationFormatter.class);
	
	private final String idKey = "id";
	private final String nameKey = "name";
	private final String defaultConfigurationKey = "defaultConfiguration";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		try {
			String id = values.get(idKey);
			String name = values.get(nameKey);
			String defaultConfiguration = values.get(defaultConfigurationKey);
			LinkedHashMap<String, String> formattedValues = new LinkedHashMap<>();
			// The id is not passed through getCustomName, so an "old;new" id stays unsplit.
			if (StringUtils.isNotBlank(id))	{
				formattedValues.put(AuditParamsNames.CONFIGURATION_ID.name(), id);
			}
			if (StringUtils.isNotBlank(name)) {
				formattedValues.put(AuditParamsNames.CONFIGURATION_NAME.name(), getCustomName(name));
			}
			if (StringUtils.isNotBlank(defaultConfiguration)) {
				formattedValues.put(AuditParamsNames.CONFIGURATION_DEFAULT_CONFIGURATION.name(), getCustomName(defaultConfiguration));
			}
			return formattedValues;
		} catch (Exception e) {
			// Entries built before a failure are discarded, and callers receive an empty map.
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
}
