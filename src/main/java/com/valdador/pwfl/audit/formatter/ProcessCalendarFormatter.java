/*
 * Converts the raw parameter map of a process-calendar audit record into labelled entries for
 * display. It reads eighteen fixed input keys and adds an entry under the matching
 * AuditParamsNames constant only when that input is non-blank. Text fields go through
 * formatTextValueChange, and the four flag fields go through translateBooleanValue using the
 * current request locale. The process create type is handed over with a translator that maps enum
 * names to message texts. Any exception while building the result is logged, and the caller then
 * gets an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.ProcessCreateType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ProcessCalendarFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ProcessCalendarFormatter.class);
    /**
     * Input keys read from the raw audit map; each is looked up once in format and, when its value
     * is non-blank, produces one entry under the corresponding AuditParamsNames constant.
     */
    private final String idKey = "id";
    private final String nameKey = "name";
    private final String colorKey = "color";
    private final String processDefIdKey = "processDefId";
    private final String variableIdStartDateTimeKey = "variableIdStartDateTime";
    private final String variableIdEndDateTimeKey = "variableIdEndDateTime";
    private final String durationMinutesKey = "durationMinutes";
    private final String allDayKey = "allDay";
    private final String nameTemplateKey = "nameTemplate";
    private final String nameTemplateMonthKey = "nameTemplateMonth";
    private final String nameTemplateWeekKey = "nameTemplateWeek";
    private final String nameTemplateDayKey = "nameTemplateDay";
    private final String descriptionTemplateKey = "descriptionTemplate";
    private final String allowWorkdaysKey = "allowWorkdays";
    private final String allowSaturdaysKey = "allowSaturdays";
    private final String allowHolidaysKey = "allowHolidays";
    private final String processCreateTypeKey = "processCreateType";
    private final String criteriaKey = "criteria";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // Every lookup and conversion sits inside one try, so a failure on any field discards the
        // entries already built and yields an empty map rather than a partial one.
        try {
            final String id = map.get(idKey);
            final String name = map.get(nameKey);
            final String color = map.get(colorKey);
            final String processDefId = map.get(processDefIdKey);
            final String variableIdStartDateTime = map.get(variableIdStartDateTimeKey);
            final String variableIdEndDateTime = map.get(variableIdEndDateTimeKey);
            final String durationMinutes = map.get(durationMinutesKey);
            final String allDay = map.get(allDayKey);
            final String nameTemplate = map.get(nameTemplateKey);
            final String nameTemplateMonth = map.get(nameTemplateMonthKey);
            final String nameTemplateWeek = map.get(nameTemplateWeekKey);
            final String nameTemplateDay = map.get(nameTemplateDayKey);
            final String descriptionTemplate = map.get(descriptionTemplateKey);
            final String allowWorkdays = map.get(allowWorkdaysKey);
            final String allowSaturdays = map.get(allowSaturdaysKey);
            final String allowHolidays = map.get(allowHolidaysKey);
            final String processCreateType = map.get(processCreateTypeKey);
            final String criteria = map.get(criteriaKey);

            // LinkedHashMap keeps insertion order, so entries appear in the audit output in the
            // order of these checks; missing, empty or whitespace-only inputs add no entry at all.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(id))
                formattedMap.put(AuditParamsNames.CALENDAR_ID.name(), formatTextValueChange(id));
            if (StringUtils.isNotBlank(name))
                formattedMap.put(AuditParamsNames.CALENDAR_NAME.name(), formatTextValueChange(name));
            if (StringUtils.isNotBlank(color))
                formattedMap.put(AuditParamsNames.CALENDAR_COLOR.name(), formatTextValueChange(color));
            if (StringUtils.isNotBlank(processDefId))
                formattedMap.put(AuditParamsNames.PROCESS_DEF_ID.name(), formatTextValueChange(processDefId));
            if (StringUtils.isNotBlank(variableIdStartDateTime))
                formattedMap.put(AuditParamsNames.CALENDAR_VARIABLE_ID_START_DATE_TIME.name(), formatTextValueChange(variableIdStartDateTime));
            if (StringUtils.isNotBlank(variableIdEndDateTime))
                formattedMap.put(AuditParamsNames.CALENDAR_VARIABLE_ID_END_DATE_TIME.name(), formatTextValueChange(variableIdEndDateTime));
            if (StringUtils.isNotBlank(durationMinutes))
                formattedMap.put(AuditParamsNames.CALENDAR_DURATION_MINUTES.name(), formatTextValueChange(durationMinutes));
            // The all-day flag and the three allow-day flags use translateBooleanValue with the
            // locale of the current request context instead of formatTextValueChange.
            if (StringUtils.isNotBlank(allDay)) {
                formattedMap.put(AuditParamsNames.CALENDAR_ALL_DAY.name(), translateBooleanValue(allDay, LocaleContextHolder.getLocale()));
            }
            if (StringUtils.isNotBlank(nameTemplate))
                formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE.name(), formatTextValueChange(nameTemplate));
            if (StringUtils.isNotBlank(nameTemplateMonth))
                formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE_MONTH.name(), formatTextValueChange(nameTemplateMonth));
            if (StringUtils.isNotBlank(nameTemplateWeek))
                formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE_WEEK.name(), formatTextValueChange(nameTemplateWeek));
            if (StringUtils.isNotBlank(nameTemplateDay))
                formattedMap.put(AuditParamsNames.CALENDAR_NAME_TEMPLATE_DAY.name(), formatTextValueChange(nameTemplateDay));
            if (StringUtils.isNotBlank(descriptionTemplate))
                formattedMap.put(AuditParamsNames.CALENDAR_DESCRIPTION_TEMPLATE.name(), formatTextValueChange(descriptionTemplate));
            if (StringUtils.isNotBlank(allowWorkdays))
                formattedMap.put(AuditParamsNames.CALENDAR_ALLOW_WORKDAYS.name(), translateBooleanValue(allowWorkdays, LocaleContextHolder.getLocale()));
            if (StringUtils.isNotBlank(allowSaturdays))
                formattedMap.put(AuditParamsNames.CALENDAR_ALLOW_SATURDAYS.name(), translateBooleanValue(allowSaturdays, LocaleContextHolder.getLocale()));
            if (StringUtils.isNotBlank(allowHolidays))
                formattedMap.put(AuditParamsNames.CALENDAR_ALLOW_HOLIDAYS.name(), translateBooleanValue(allowHolidays, LocaleContextHolder.getLocale()));
            // The create type goes to the two-argument formatTextValueChange together with
            // getProcessCreateTypeTranslation, which turns an enum name into a message text.
            if (StringUtils.isNotBlank(processCreateType))
                formattedMap.put(AuditParamsNames.CALENDAR_PROCESS_CREATE_TYPE.name(), formatTextValueChange(processCreateType, this::getProcessCreateTypeTranslation));
            if (StringUtils.isNotBlank(criteria))
                formattedMap.put(AuditParamsNames.CALENDAR_CRITERIA.name(), formatTextValueChange(criteria));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }

    }


    /**
     * Resolves an enum name to a localized label, and the text must match a ProcessCreateType
     * constant exactly: "FORM" maps to the key "Formularz", which MessageHelper then looks up. Any
     * failure returns the input unchanged, so the audit still shows the raw value. This covers
     * "form" in lower case, which makes valueOf throw, and a failing message lookup.
     */
    private String getProcessCreateTypeTranslation(String processCreateType) {
        try {
            ProcessCreateType option = ProcessCreateType.valueOf(processCreateType);
            String translationKey = getProcessCreateTypeTranslationKey(option);
            return MessageHelper.getMessage(translationKey);
        } catch (Exception e) {
            return processCreateType;
        }
    }

    /**
     * Maps each constant to its message key. There is no default branch, so a constant added to
     * ProcessCreateType needs a case here or this no longer compiles.
     */
    private String getProcessCreateTypeTranslationKey(ProcessCreateType option) {
        return switch (option) {
            case DISABLED -> "Nie_pozwalaj";
            case FORM -> "Formularz";
            case CALENDAR -> "W_kalendarzu";
        };
    }
}
