/*
 * Formats a user calendar audit record into an ordered map keyed by AuditParamsNames constant
 * names, adding an entry only for each non-blank input value. Most values go through the inherited
 * formatTextValueChange. The calendar name is instead resolved to its translated name through
 * UserCalendarService, using the record's id, with the stored name as the fallback.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.UserCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCalendarFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UserCalendarFormatter.class);
	
	private final String idKey = "id";
	private final String nameKey = "name";
	private final String colorKey = "color";
	private final String resourceGroupsIdsKey = "resourceGroupsIds";
	private final String newCalendarIdKey = "newCalendarId";
	private final String calendarNameKey = "calendarName";


	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		try {
			String id = data.get(this.idKey);
			String name = data.get(this.nameKey);
			String color = data.get(this.colorKey);
			String resourceGroupsIds = data.get(this.resourceGroupsIdsKey);
			String newCalendarId = data.get(this.newCalendarIdKey);
			String calendarName = data.get(this.calendarNameKey);

			LinkedHashMap<String, String> values = new LinkedHashMap<>();

			if (StringUtils.isNotBlank(id)) {
				values.put(AuditParamsNames.CALENDAR_ID.name(), formatTextValueChange(id));
			}
			
			if (StringUtils.isNotBlank(name)) {
				values.put(AuditParamsNames.CALENDAR_NAME.name(), formatTextValueChange(name));
			}
			
			if (StringUtils.isNotBlank(color)) {
				values.put(AuditParamsNames.CALENDAR_COLOR.name(), formatTextValueChange(color));
			}
			
			if (StringUtils.isNotBlank(resourceGroupsIds)) {
				values.put(AuditParamsNames.CALENDAR_RESOURCE_GROUPS.name(), formatTextValueChange(resourceGroupsIds));
			}

			if (StringUtils.isNotBlank(newCalendarId)) {
				values.put(AuditParamsNames.NEW_CALENDAR_ID.name(), formatTextValueChange(newCalendarId));
			}

			// This uses the same key as name, so when both are present the translated calendar
			// name replaces the earlier value while the entry keeps its position in the map.
			if (StringUtils.isNotBlank(calendarName)) {
				values.put(AuditParamsNames.CALENDAR_NAME.name(), getTranslatedCalendarName(id, calendarName));
			}
			
			return values;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return new LinkedHashMap<>();
	}
	
	/**
	 * Asks UserCalendarService, taken from SpringContext on each call, for the translated name. A
	 * null or non-numeric id makes Long.valueOf throw, and that, a blank translation or any other
	 * failure returns fallbackName.
	 */
	private String getTranslatedCalendarName(String calendarIdString, String fallbackName) {
		try {
			UserCalendarService userCalendarService = SpringContext.getBean(UserCalendarService.class);
			String calendarName = userCalendarService.getUserCalendarTranslation(Long.valueOf(calendarIdString), TranslatedFieldType.NAME);
			return StringUtils.isNotBlank(calendarName) ? calendarName : fallbackName;
		} catch (Exception ignored) { }
		
		return fallbackName;
	}

}
