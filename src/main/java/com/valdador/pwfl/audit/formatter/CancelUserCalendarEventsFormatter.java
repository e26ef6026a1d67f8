/*
 * Builds the ordered audit display map for cancelling a user's calendar events over a time range.
 * The resource id and the from and to date-time strings are each kept only when not blank. Each
 * kept value goes through the inherited formatTextValueChange and is stored under an
 * AuditParamsNames constant name. Errors are logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for cancelling a user's calendar events.
 */
public class CancelUserCalendarEventsFormatter extends Formatter {
    private static final Logger log = LoggerFactory.getLogger(CancelUserCalendarEventsFormatter.class);

    private final String resourceIdKey = "resourceId";
    private final String fromDateTimeKey = "fromDateTime";
    private final String toDateTimeKey = "toDateTime";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String resourceId = map.get(resourceIdKey);
            String fromDateTime = map.get(fromDateTimeKey);
            String toDateTime = map.get(toDateTimeKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            if (StringUtils.isNotBlank(resourceId)) {
                // The resource id is stored under the same CALENDAR_RESOURCE_ID name that
                // CalendarResourceFormatter uses, so both actions label it alike.
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_ID.name(), formatTextValueChange(resourceId));
            }
            // No parsing happens here; the date-time strings reach formatTextValueChange exactly
            // as received.
            if (StringUtils.isNotBlank(fromDateTime)) {
                formattedMap.put(AuditParamsNames.CALENDAR_FROM_DATETIME.name(), formatTextValueChange(fromDateTime));
            }
            if (StringUtils.isNotBlank(toDateTime)) {
                formattedMap.put(AuditParamsNames.CALENDAR_TO_DATETIME.name(), formatTextValueChange(toDateTime));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

}
