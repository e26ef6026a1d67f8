/*
 * Builds the ordered audit display map for a calendar resource group action from the raw parameter
 * map. The id, name and parent group id are each looked up and kept only when not blank. Each kept
 * value goes through the inherited formatTextValueChange and is stored under the matching
 * AuditParamsNames constant name. Any exception is logged and turns into an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for calendar resource group actions.
 */
public class CalendarResourceGroupFormatter extends Formatter {
    private static final Logger log = LoggerFactory.getLogger(CalendarResourceGroupFormatter.class);

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String parentResourceGroupIdKey = "parentResourceGroupId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String name = map.get(nameKey);
            String parentResourceGroupId = map.get(parentResourceGroupIdKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            // Entries are added in a fixed order that the LinkedHashMap preserves. A blank or
            // absent value, such as a group with no parent id, produces no row at all.
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_ID.name(), formatTextValueChange(id));
            }
            if (StringUtils.isNotBlank(name)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_NAME.name(), formatTextValueChange(name));
            }
            if (StringUtils.isNotBlank(parentResourceGroupId)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_GROUP_PARENT_RESOURCE_GROUP_ID.name(), formatTextValueChange(parentResourceGroupId));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

}
