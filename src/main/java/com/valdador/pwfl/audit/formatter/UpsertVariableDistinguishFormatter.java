package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the raw audit data of a variable distinguish upsert into display entries in a fixed order.
 */
public class UpsertVariableDistinguishFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(UpsertVariableDistinguishFormatter.class);

    private final String variableDistinguishId = "variableDistinguishId";
    private final String viewId = "viewId";
    private final String variableName = "variableName";
    private final String variableType = "variableType";
    private final String variableFormat = "variableFormat";
    private final String variableColor = "variableColor";
    private final String variableBackgroundColor = "variableBackgroundColor";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> data) {
        try {
            // All seven entries are always added in this order, even when a key is absent from
            // data; an absent key passes null into the mapping call.
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put(AuditParamsNames.VIEW_ID.toString(), data.get(viewId));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_ID.toString(), data.get(variableDistinguishId));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_NAME.toString(), getCustomName(data.get(variableName)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_TYPE.toString(), getTranslatedCustomName(data.get(variableType)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_FORMAT.toString(), getTranslatedCustomName(data.get(variableFormat)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_COLOR.toString(), getCustomName(data.get(variableColor)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_BACKGROUND_COLOR.toString(), getCustomName(data.get(variableBackgroundColor)));
            return values;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new LinkedHashMap<>();
    }

}
