/*
 * Turns the raw parameter map of a calendar resource audit entry into an ordered map of display
 * entries, keyed by AuditParamsNames constant names. format reads five known keys and skips any
 * whose value is blank. Each remaining value goes through the inherited formatTextValueChange. The
 * overlap setting also gets getAllowOverlappingEventsTranslation as a converter, which resolves
 * the stored enum name to a message key with getAllowOverlappingEventsTranslationKey and looks it
 * up through MessageHelper. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for calendar resource actions.
 */
public class CalendarResourceFormatter extends Formatter {
    private static final Logger log = LoggerFactory.getLogger(CalendarResourceFormatter.class);

    /**
     * Keys expected in the incoming map, matched as exact, case-sensitive strings.
     */
    private final String idKey = "id";
    private final String nameKey = "name";
    private final String descriptionKey = "description";
    private final String resourceGroupIdKey = "resourceGroupId";
    private final String allowOverlappingEventsKey = "allowOverlappingEvents";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String name = map.get(nameKey);
            String description = map.get(descriptionKey);
            String resourceGroupId = map.get(resourceGroupIdKey);
            String allowOverlappingEvents = map.get(allowOverlappingEventsKey);
            // LinkedHashMap keeps insertion order, so entries appear in the audit as id, name,
            // description, group, then the overlap setting.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            // isNotBlank rejects null, empty and whitespace-only values, so a missing parameter
            // leaves no entry rather than an empty one.
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_ID.name(), formatTextValueChange(id));
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_NAME.name(), formatTextValueChange(name));
            }
            if (StringUtils.isNotBlank(description)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_DESCRIPTION.name(), formatTextValueChange(description));
            }
            if (StringUtils.isNotBlank(resourceGroupId)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_ID.name(), formatTextValueChange(resourceGroupId));
            }
            if (StringUtils.isNotBlank(allowOverlappingEvents)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_ALLOW_OVERLAPPING_EVENTS.name(), formatTextValueChange(allowOverlappingEvents, this::getAllowOverlappingEventsTranslation));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    private String getAllowOverlappingEventsTranslation(String allowOverlappingEvents) {
        try {
            // valueOf needs the exact constant name, such as "NEVER". An unknown or differently
            // cased name such as "never" throws, and the catch below returns the raw text
            // unchanged.
            CalendarResourceOverlappingEventsOptions option = CalendarResourceOverlappingEventsOptions.valueOf(allowOverlappingEvents);
            String translationKey = getAllowOverlappingEventsTranslationKey(option);
            return MessageHelper.getMessage(translationKey);
        } catch (Exception e) {
            return allowOverlappingEvents;
        }
    }

    /**
     * There is no default branch, so every CalendarResourceOverlappingEventsOptions constant needs a
     * case or this no longer compiles.
     */
    private String getAllowOverlappingEventsTranslationKey(CalendarResourceOverlappingEventsOptions option) {
        return switch (option) {
            case ALWAYS -> "Zawsze";
            case NEVER -> "Nigdy";
            case WARNING -> "Wyswietl_ostrzezenie";
        };
    }

}
