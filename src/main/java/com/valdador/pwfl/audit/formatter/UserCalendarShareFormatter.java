/*
 * Formats a calendar share audit record into an ordered map keyed by AuditParamsNames constant
 * names, with an entry only for each non-blank value. The calendar name is looked up as a
 * translation by calendar id, falling back to the stored name, and the permission level is shown
 * as the message for its UserCalendarSharePermissionLevel constant. Remaining values go through
 * the inherited formatTextValueChange, and any exception is logged and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.UserCalendarService;
import com.valdador.pwfl.calendar.share.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCalendarShareFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UserCalendarShareFormatter.class);
	
	private final String idKey = "id";
	private final String calendarIdKey = "calendarId";
	private final String calendarNameKey = "calendarName";
	private final String userNameKey = "userName";
	private final String groupNameKey = "groupName";
	private final String permissionLevelKey = "permissionLevel";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		try {
			String id = data.get(this.idKey);
			String calendarId = data.get(this.calendarIdKey);
			String calendarName = data.get(this.calendarNameKey);
			String userName = data.get(this.userNameKey);
			String groupName = data.get(this.groupNameKey);
			String permissionLevel = data.get(this.permissionLevelKey);

			LinkedHashMap<String, String> values = new LinkedHashMap<>();

			if (StringUtils.isNotBlank(id)) {
				values.put(AuditParamsNames.CALENDAR_SHARE_ID.name(), formatTextValueChange(id));
			}
			
			if (StringUtils.isNotBlank(calendarId)) {
				values.put(AuditParamsNames.CALENDAR_SHARE_CALENDAR_ID.name(), formatTextValueChange(calendarId));
			}
			
			if (StringUtils.isNotBlank(calendarName)) {
				// Stored under the event formatter's calendar key rather than a share-specific
				// one; the lookup uses calendarId, which may be blank here, and in that case the
				// stored name is kept.
				values.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), getCalendarName(calendarId, calendarName));
			}
			
			if (StringUtils.isNotBlank(userName)) {
				values.put(AuditParamsNames.CALENDAR_SHARE_USERNAME.name(), formatTextValueChange(userName));
			}
			
			if (StringUtils.isNotBlank(groupName)) {
				values.put(AuditParamsNames.CALENDAR_SHARE_GROUPNAME.name(), formatTextValueChange(groupName));
			}
			
			if (StringUtils.isNotBlank(permissionLevel)) {
				values.put(AuditParamsNames.CALENDAR_SHARE_PERMISSION_LEVEL.name(), formatTextValueChange(permissionLevel, this::getUserCalendarSharePermissionLevelTranslation));
			}
			
			return values;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return new LinkedHashMap<>();
	}
	
	/**
	 * Turns a constant name into its message; a null or unknown name makes valueOf throw, and the
	 * raw level is shown instead.
	 */
	private String getUserCalendarSharePermissionLevelTranslation(String permissionLevel) {
		try {
			UserCalendarSharePermissionLevel resultStatus = UserCalendarSharePermissionLevel.valueOf(permissionLevel);
			String translationKey = getUserCalendarSharePermissionLevelTranslationKey(resultStatus);
			return MessageHelper.getMessage(translationKey);
		} catch (Exception ignored) { }
		
		return permissionLevel;
	}
	
	private String getUserCalendarSharePermissionLevelTranslationKey(UserCalendarSharePermissionLevel permissionLevel) {
		// The switch expression must cover every enum constant, so a new permission level needs a
		// case and a message key here before this compiles.
		return switch (permissionLevel) {
		case VIEW_ONLY -> "Podglad";
		case ADD_EVENTS -> "Dodawanie_wydarzen";
		};
	}
	
	/**
	 * Same lookup as in UserCalendarFormatter: a null or non-numeric id, a blank translation or
	 * any other failure returns fallbackName.
	 */
	private String getCalendarName(String calendarIdString, String fallbackName) {
		try {
			UserCalendarService userCalendarService = SpringContext.getBean(UserCalendarService.class);
			String calendarName = userCalendarService.getUserCalendarTranslation(Long.valueOf(calendarIdString), TranslatedFieldType.NAME);
			return StringUtils.isNotBlank(calendarName) ? calendarName : fallbackName;
		} catch (Exception ignored) { }
		
		return fallbackName;
	}
	
}
