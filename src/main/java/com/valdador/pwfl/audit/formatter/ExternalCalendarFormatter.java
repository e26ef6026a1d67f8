/*
 * Turns the raw audit parameters of an external calendar into an ordered map of display entries.
 * It reads four fixed input keys, skips any that are blank, and passes each remaining value
 * through the inherited formatTextValueChange, so "old;new" becomes "old > new". Any exception is
 * logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCalendarFormatter extends Formatter {
	
	private final static Logger log = LoggerFactory.getLogger(ExternalCalendarFormatter.class);
	
	private final String idKey = "id";
	private final String nameKey = "name";
	private final String colorKey = "color";
	private final String urlKey = "url";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		try {
			String id = values.get(idKey);
			String name = values.get(nameKey);
			String color = values.get(colorKey);
			String url = values.get(urlKey);
			LinkedHashMap<String, String> formattedValues = new LinkedHashMap<>();
			// Insertion order here (id, name, color, url) is the order the entries keep in the
			// returned LinkedHashMap.
			if (StringUtils.isNotBlank(id))	{
				formattedValues.put(AuditParamsNames.CALENDAR_ID.name(), formatTextValueChange(id));
			}
			if (StringUtils.isNotBlank(name)) {
				formattedValues.put(AuditParamsNames.CALENDAR_NAME.name(), formatTextValueChange(name));
			}
			if (StringUtils.isNotBlank(color)) {
				formattedValues.put(AuditParamsNames.CALENDAR_COLOR.name(), formatTextValueChange(color));
			}
			if (StringUtils.isNotBlank(url)) {
				formattedValues.put(AuditParamsNames.CALENDAR_URL.name(), formatTextValueChange(url));
			}
			return formattedValues;
		} catch (Exception e) {
			// A failure anywhere discards entries already built, so callers get no parameters at
			// all rather than a partial map.
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
}
