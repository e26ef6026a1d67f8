/*
 * Builds the ordered audit display map for sharing a calendar resource or resource group. It reads
 * up to five raw parameters: share id, username, group, resource id and resource group id. Each
 * non-blank one goes through the inherited formatTextValueChange and is stored under its
 * AuditParamsNames constant name. Any exception is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for calendar resource and resource group sharing actions.
 */
public class CalendarResourceShareFormatter extends Formatter {
    private static final Logger log = LoggerFactory.getLogger(CalendarResourceShareFormatter.class);

    private final String idKey = "id";
    private final String usernameKey = "username";
    private final String groupKey = "group";
    private final String resourceIdKey = "resourceId";
    private final String resourceGroupIdKey = "resourceGroupId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String id = map.get(idKey);
            String username = map.get(usernameKey);
            String group = map.get(groupKey);
            String resourceId = map.get(resourceIdKey);
            String resourceGroupId = map.get(resourceGroupIdKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            // Each field is checked on its own, so any mix of user, group, resource and resource
            // group may appear. With all five blank the result is an empty map, the same as the
            // error path below returns.
            if (StringUtils.isNotBlank(id)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_SHARE_ID.name(), formatTextValueChange(id));
            }
            if (StringUtils.isNotBlank(username)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_SHARE_USERNAME.name(), formatTextValueChange(username));
            }
            if (StringUtils.isNotBlank(group)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_SHARE_GROUP.name(), formatTextValueChange(group));
            }
            if (StringUtils.isNotBlank(resourceId)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_SHARE_RESOURCE_ID.name(), formatTextValueChange(resourceId));
            }
            if (StringUtils.isNotBlank(resourceGroupId)) {
                formattedMap.put(AuditParamsNames.CALENDAR_RESOURCE_SHARE_RESOURCE_GROUP_ID.name(), formatTextValueChange(resourceGroupId));
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

}
