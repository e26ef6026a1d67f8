/*
 * Builds the audit display entries for a OneDrive application from five fixed input keys, skipping
 * blank ones. The id is written unchanged. The name, default configuration, authentication id and
 * directory name go through getCustomName, so each "old;new" pair shows as "old > new" without
 * translation. The returned map keeps this insertion order, and any exception is logged and
 * replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneDriveApplicationFormatter extends Formatter {
	private final static Logger log = LoggerFactory.getLogger(OneDriveApplicationFormatter.class);
	
	private final String idKey = "id";
	private final String nameKey = "name";
	private final String defaultConfigurationKey = "defaultConfiguration";
	private final String authenticationIdKey = "authenticationId";
	private final String directoryNameKey = "directoryName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		try {
			String id = values.get(idKey);
			String name = values.get(nameKey);
			String defaultConfiguration = values.get(defaultConfigurationKey);
			String authenticationId = values.get(authenticationIdKey);
			String directoryName = values.get(directoryNameKey);
			LinkedHashMap<String, String> formattedValues = new LinkedHashMap<>();
			// The id is not split on ";", so a change in id appears as the raw combined text.
			if (StringUtils.isNotBlank(id))	{
				formattedValues.put(AuditParamsNames.APPLICATION_ID.name(), id);
			}
			if (StringUtils.isNotBlank(name)) {
				formattedValues.put(AuditParamsNames.APPLICATION_NAME.name(), getCustomName(name));
			}
			if (StringUtils.isNotBlank(defaultConfiguration)) {
				formattedValues.put(AuditParamsNames.APPLICATION_DEFAULT_CONFIGURATION.name(), getCustomName(defaultConfiguration));
			}
			if (StringUtils.isNotBlank(authenticationId)) {
				// The authentication id is stored under the MICROSOFT_GRAPH_API_AUTHENTICATION key
				// as the id itself; no name lookup is done.
				formattedValues.put(AuditParamsNames.MICROSOFT_GRAPH_API_AUTHENTICATION.name(), getCustomName(authenticationId));
			}
			if (StringUtils.isNotBlank(directoryName)) {
				formattedValues.put(AuditParamsNames.ONE_DRIVE_DIRECTORY_NAME.name(), getCustomName(directoryName));
			}
			return formattedValues;
		} catch (Exception e) {
			// Entries built before a failure are discarded, and callers receive an empty map.
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
