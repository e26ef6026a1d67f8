/*
 * Builds the audit display map for editing a scheduled task. When the raw map has no "parameters"
 * key, format hands the whole map to a ManageScheduledTaskFormatter kept in a field. Otherwise it
 * lists id, name, description and next run, then a period text from buildPeriod. Three flags
 * follow, translated by the inherited translateBooleanValue with the thread's Spring locale, and
 * finally the raw parameters. buildPeriod turns a unit name into a localized word through
 * MessageHelper and joins it to the value.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Audit message formatter for editing a scheduled task.
 */
public class EditScheduledTaskFormatter extends Formatter {
    public static Logger log = Logger.getLogger(EditScheduledTaskFormatter.class);

    private final String idKey = "id";
    private final String nameKey = "name";
    private final String descriptionKey = "description";
    private final String nextRunKey = "nextRun";
    private final String periodValueKey = "periodValue";
    private final String periodUnitKey = "periodUnit";
    private final String activeKey = "active";
    private final String saveHistoryKey = "savehistory";
    private final String runOnceKey = "runOnce";
    private final String parametersKey = "parameters";
    
    /**
     * Created once per instance and reused for every call whose map lacks the parameters key.
     */
    private final ManageScheduledTaskFormatter standardUpdateFormatter = new ManageScheduledTaskFormatter();

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
    	
    	// containsKey tests presence, not value, so a map holding "parameters" mapped to null
    	// still takes the detailed path below.
    	if(!map.containsKey(parametersKey)){
    	   // This delegation happens outside the try, so exceptions thrown there are not caught by
    	   // this method.
    	   return standardUpdateFormatter.format(map);
    	}
    	
        try {
            Locale locale = LocaleContextHolder.getLocale();
            String periodValue = map.get(periodValueKey);
            String periodUnit = map.get(periodUnitKey);

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

            // All nine entries are put unconditionally, so absent values appear as keys with null
            // values.
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ID.toString(), map.get(idKey));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), map.get(nameKey));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DESCR.toString(), map.get(descriptionKey));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NEXT_RUN.toString(), map.get(nextRunKey));
            formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue, periodUnit));
            formattedMap.put(AuditParamsNames.ACTIVE.toString(), translateBooleanValue(map.get(activeKey), locale));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_SAVE_HISTORY.toString(), translateBooleanValue(map.get(saveHistoryKey), locale));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_RUN_ONCE.toString(), translateBooleanValue(map.get(runOnceKey), locale));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PARAMETERS.toString(), map.get(parametersKey));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    private String buildPeriod(String periodValue, String periodUnit) {
        String translatedPeriodUnit = "";
        Locale locale = LocaleContextHolder.getLocale();

        // StringUtils.equals is null-safe and case-sensitive, so a null unit or "Hour" falls
        // through to the final else.
        if (StringUtils.equals(periodUnit, "minute")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("minuty", locale);
        } else if (StringUtils.equals(periodUnit, "hour")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("godziny", locale);
        } else if (StringUtils.equals(periodUnit, "day")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("dni", locale);
        } else if (StringUtils.equals(periodUnit, "month")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("Miesiace_30_dni", locale);
        } else if (StringUtils.equals(periodUnit, "year")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("lata", locale);
        } else {
            // An unrecognised unit returns only the message for the "Brak" key, dropping the
            // period value entirely.
            return MessageHelper.getOptionalMessage("Brak", locale);
        }

        // For example, value "5" with unit "hour" gives "5 " followed by the optional message for
        // the "godziny" key.
        return periodValue + " " + translatedPeriodUnit;
    }

}
