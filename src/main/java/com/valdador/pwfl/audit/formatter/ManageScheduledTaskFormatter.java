package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Audit message formatter for a scheduled task changed without its parameters: the fields that
 * EditScheduledTaskFormatter shows, but the parameters.
 */
public class ManageScheduledTaskFormatter extends Formatter {

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        HashMap<String, String> withParameters = new HashMap<>(map);
        withParameters.put("parameters", "");
        LinkedHashMap<String, String> formatted = new EditScheduledTaskFormatter().format(withParameters);
        formatted.remove(AuditParamsNames.SCHEDULED_TASK_PARAMETERS.toString());
        return formatted;
    }
}
