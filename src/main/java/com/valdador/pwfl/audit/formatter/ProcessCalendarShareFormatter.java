/*
 * Turns the raw parameters of a calendar-share audit record into display entries. It adds one
 * entry for each of the five known keys whose value is non-blank, in a fixed order. Most values go
 * through formatTextValueChange, but the calendar name is resolved to its translated form through
 * the calendar service, using the calendar id from the same record. Any exception in format is
 * logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.ProcessCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessCalendarShareFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ProcessCalendarShareFormatter.class);
    private final String idKey = "id";
    private final String calendarIdKey = "calendarId";
    private final String calendarNameKey = "calendarName";
    private final String userNameKey = "userName";
    private final String groupNameKey = "groupName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            final String id = map.get(idKey);
            final String calendarId = map.get(calendarIdKey);
            final String calendarName = map.get(calendarNameKey);
            final String userName = map.get(userNameKey);
            final String groupName = map.get(groupNameKey);

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id))
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_ID.name(), formatTextValueChange(id));
            if (StringUtils.isNotBlank(calendarId))
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_CALENDAR_ID.name(), formatTextValueChange(calendarId));
            // The name entry also depends on calendarId: if calendarId is blank or non-numeric,
            // the lookup in getCalendarName fails and the raw name is used.
            if (StringUtils.isNotBlank(calendarName))
                formattedMap.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), getCalendarName(calendarId, calendarName));
            if (StringUtils.isNotBlank(userName))
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_USERNAME.name(), formatTextValueChange(userName));
            if (StringUtils.isNotBlank(groupName))
                formattedMap.put(AuditParamsNames.CALENDAR_SHARE_GROUPNAME.name(), formatTextValueChange(groupName));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }


    /**
     * Fetches ProcessCalendarService from the Spring context on each call and asks for the NAME
     * translation of the calendar id. A blank translation or any exception falls back to the name
     * from the record, so exceptions stay inside this method. Such exceptions include the bean
     * lookup, Long.valueOf on null or on text such as "abc", and a service error.
     */
    private String getCalendarName(String calendarId, String calendarName) {
        try {
            ProcessCalendarService processCalendarService = SpringContext.getBean(ProcessCalendarService.class);
            String translatedCalendarName = processCalendarService.getProcessCalendarTranslation(Long.valueOf(calendarId), TranslatedFieldType.NAME);
            return StringUtils.isNotBlank(translatedCalendarName) ? translatedCalendarName : calendarName;
        } catch (Exception ignored) {
            return calendarName;
        }
    }
}
