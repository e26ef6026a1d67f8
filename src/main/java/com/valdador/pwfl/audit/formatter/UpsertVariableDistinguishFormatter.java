/*
 * Builds an ordered audit parameter map for an upsert of a variable distinguish entry, reading
 * seven fixed input keys and writing each under an AuditParamsNames constant's toString.
 * Identifiers are copied as they stand, the name and both colours pass through the inherited
 * getCustomName, and the type and format pass through getTranslatedCustomName.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpsertVariableDistinguishFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(UpsertVariableDistinguishFormatter.class);

    /**
     * Keys of the incoming data map; each one is read once in format.
     */
    private final String variableDistinguishIdKey = "variableDistinguishId";
    private final String viewIdKey = "viewId";
    private final String variableNameKey = "variableName";
    private final String variableTypeKey = "variableType";
    private final String variableFormatKey = "variableFormat";
    private final String variableColorKey = "variableColor";
    private final String variableBackgroundColorKey = "variableBackgroundColor";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> data) {
        try {
            // All seven entries are put whether or not the input holds them, so the two identifier
            // entries hold null when their key is missing, and insertion order fixes the display
            // order.
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put(AuditParamsNames.VIEW_ID.toString(), data.get(viewIdKey));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_ID.toString(), data.get(variableDistinguishIdKey));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_NAME.toString(), getCustomName(data.get(variableNameKey)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_TYPE.toString(), getTranslatedCustomName(data.get(variableTypeKey)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_FORMAT.toString(), getTranslatedCustomName(data.get(variableFormatKey)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_COLOR.toString(), getCustomName(data.get(variableColorKey)));
            values.put(AuditParamsNames.VARIABLE_DISTINGUISH_BACKGROUND_COLOR.toString(), getCustomName(data.get(variableBackgroundColorKey)));
            return values;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new LinkedHashMap<>();
    }

}
