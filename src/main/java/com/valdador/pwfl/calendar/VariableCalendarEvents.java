/*
 * Turns processes into calendar events for calendars whose dates live in process variables. event
 * reads the start and end variables through toUtc. A missing end is filled from the all-day flag
 * or the duration, and the titles and description come from render. events drops processes without
 * a readable start and keeps those overlapping the period. matches is the search-form filter
 * applied to processes beforehand.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Processes as the events of a process or view calendar. Date variables hold ISO dates or
 * date-times; those without an offset are in the reader's time zone.
 */
@Component
public class VariableCalendarEvents {

    /**
     * Group 1 is the text between ${ and the first }. For example, in "Order ${no}" it is no.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * The processes' events that end after from and start before to (either may be null), skipping
     * processes without a start.
     */
    public List<CalendarEvent> events(VariableCalendar calendar, List<ProcessEntity> processes, LocalDateTime from,
                                      LocalDateTime to, TimeZone timeZone) {
        // The overlap is strict: an event ending exactly at from, or starting exactly at to, is
        // left out.
        return processes.stream().map(process -> event(calendar, process, timeZone)).filter(Objects::nonNull)
                .filter(event -> (from == null || event.getEndDateTimeUTC().isAfter(from))
                        && (to == null || event.getStartDateTimeUTC().isBefore(to)))
                .toList();
    }

    /**
     * Whether the process has the searched definition and the active searched values.
     */
    public static boolean matches(ProcessEntity process, SearchFormModelDto searchForm) {
        // With no form everything matches. Otherwise a set definition id must equal the process's,
        // and each active variable must equal the process value. A null value matches only an
        // absent or null variable, and with no active variables all processes match.
        return searchForm == null || (searchForm.getProcessDefId() == null
                || searchForm.getProcessDefId().equals(process.getProcessDefinition().getProcessDefinitionId()))
                && searchForm.getVariables().stream().filter(SearchFormModelDto.Variable::isActive)
                .allMatch(variable -> Objects.equals(variable.getValue(), process.getVariables().get(variable.getId())));
    }

    /**
     * The date-time in UTC, or null for a blank or unreadable value.
     */
    public static LocalDateTime toUtc(String value, TimeZone timeZone) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // A value carrying an offset is converted by that offset, and the time zone is
            // ignored.
            return OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } catch (DateTimeParseException notOffset) {
            try {
                // Exactly 10 characters is read as a date at midnight, anything else as a
                // date-time, both in the reader's zone. For example, a date in a zone at +02:00
                // gives 22:00 UTC of the previous day.
                LocalDateTime local = value.length() == 10 ? LocalDate.parse(value).atStartOfDay() : LocalDateTime.parse(value);
                return local.atZone(timeZone.toZoneId()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }

    private CalendarEvent event(VariableCalendar calendar, ProcessEntity process, TimeZone timeZone) {
        Map<String, String> variables = process.getVariables();
        LocalDateTime start = toUtc(variables.get(calendar.getVariableIdStartDateTime()), timeZone);
        if (start == null) {
            return null;
        }
        // Without a readable end, all-day events last one day and others last the calendar's
        // duration or 60 minutes. A 09:00 start thus gives 10:00.
        LocalDateTime end = Optional.ofNullable(toUtc(variables.get(calendar.getVariableIdEndDateTime()), timeZone))
                .orElse(calendar.isAllDay() ? start.plusDays(1)
                        : start.plusMinutes(calendar.getDurationMinutes() == null ? 60 : calendar.getDurationMinutes()));
        // The process id serves as both id and processId. Each title falls back to the process
        // name when its template is blank.
        return CalendarEvent.builder()
                .id(process.getProcessId())
                .processId(process.getProcessId())
                .title(render(calendar.getNameTemplate(), process))
                .titleMonth(render(calendar.getNameTemplateMonth(), process))
                .titleWeek(render(calendar.getNameTemplateWeek(), process))
                .titleDay(render(calendar.getNameTemplateDay(), process))
                .description(render(calendar.getDescriptionTemplate(), process))
                .allDay(calendar.isAllDay())
                .startDateTimeUTC(start)
                .endDateTimeUTC(end)
                .build();
    }

    /**
     * The template with each ${variable} replaced by the process's value; the process's name when
     * there is no template.
     */
    public static String render(String template, ProcessEntity process) {
        if (template == null || template.isBlank()) {
            return process.getName();
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps $ and \ in values literal. A missing variable renders empty,
            // so "Order ${no}" with no = 17 gives "Order 17".
            matcher.appendReplacement(text, Matcher.quoteReplacement(
                    Objects.toString(process.getVariables().get(matcher.group(1)), "")));
        }
        return matcher.appendTail(text).toString();
    }
}
