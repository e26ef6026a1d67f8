/*
 * Serves process calendars. It resolves a calendar the user may see through the share service,
 * selects the processes of its definition that meet its criteria and an optional search form, and
 * passes them to the shared event builder. Creating or moving an event writes the event's dates
 * into process variables. A private step converts the event's text dates and rejects a start on a
 * kind of day the calendar forbids. It returns the variable map used both to start a new process
 * and to render that process's name.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.calendar.event.CreateProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ModifyProcessCalendarEvent;
import com.valdador.pwfl.calendar.share.ProcessCalendarShareService;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calendars of processes: their events, and processes started or moved through events.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class ProcessCalendarService {

    private final SessionFactory sessionFactory;
    private final ProcessCalendarShareService processCalendarShareService;
    private final ProcessService processService;
    private final VariableCalendarEvents variableCalendarEvents;
    private final CalendarDateConverter calendarDateConverter;

    /**
     * @throws CalendarNotFoundException unless the calendar is the user's or shared with the user
     */
    @Transactional(readOnly = true)
    public ProcessCalendar getProcessCalendarForUser(Long id, User user) {
        return processCalendarShareService.getCalendarForUser(ProcessCalendar.class, id, user);
    }

    @Transactional(readOnly = true)
    public String getProcessCalendarTranslation(Long id, TranslatedFieldType type) {
        ProcessCalendar calendar = sessionFactory.getCurrentSession().get(ProcessCalendar.class, id);
        // Only the NAME field has a translation here, and it is the calendar's name; other field
        // types and unknown ids give null.
        return calendar == null || type != TranslatedFieldType.NAME ? null : calendar.getName();
    }

    @Transactional(readOnly = true)
    public List<CalendarEvent> getEventsForProcessCalendarByInterval(ProcessCalendar calendar, User user, OffsetDateTime from,
                                                                     OffsetDateTime to, SearchFormModelDto searchForm, TimeZone timeZone) {
        ProcessCalendar stored = getProcessCalendarForUser(calendar.getId(), user);
        // The stored calendar is used, not the passed one, so its criteria and settings come from
        // the database. The bounds are converted to local date-times before events are built.
        return variableCalendarEvents.events(stored, processes(stored, searchForm), calendarDateConverter.toLocalDateTime(from),
                calendarDateConverter.toLocalDateTime(to), timeZone);
    }

    /**
     * The processes of the calendar's definition that meet its criteria and the search form.
     */
    @Transactional(readOnly = true)
    public List<ProcessEntity> processes(ProcessCalendar calendar, SearchFormModelDto searchForm) {
        // Every process of the definition is loaded, then filtered in memory. Each criterion must
        // match, so an empty criteria list keeps all processes. A variable the process lacks
        // reaches matches as null.
        return processService.getProcesses(calendar.getProcessDefId()).stream()
                .filter(process -> calendar.getCriteria().stream().allMatch(criteria -> criteria.matches(process.getVariables().get(criteria.getVariableId()))))
                .filter(process -> VariableCalendarEvents.matches(process, searchForm))
                .toList();
    }

    /**
     * Starts a process of the calendar's definition with the event's dates in its date variables.
     *
     * @throws ValidationException when the calendar creates no processes this way or the day is not
     *                             allowed
     */
    public CreateProcessResult createProcessCalendarEvent(Long calendarId, User user, CreateProcessCalendarEvent event) {
        ProcessCalendar calendar = getProcessCalendarForUser(calendarId, user);
        // Only calendars whose create type is CALENDAR may start processes from an event.
        if (calendar.getProcessCreateType() != ProcessCreateType.CALENDAR) {
            throw new ValidationException(List.of(MessageHelper.getMessage("Kalendarz_nie_tworzy_procesow")));
        }
        // The dates are checked before createProcess, so a start on a forbidden day starts no
        // process.
        Map<String, String> variables = dates(calendar, event.startDateTime(), event.endDateTime(), event.allDay());
        // The name template is rendered against a process built only from the new date variables,
        // because the real process does not exist yet.
        return processService.createProcess(calendar.getProcessDefId(), user,
                VariableCalendarEvents.render(calendar.getNameTemplate(), withVariables(variables)), variables);
    }

    /**
     * Moves the process's event: its date variables take the new dates.
     */
    public void updateProcessCalendarEvent(Long calendarId, User user, ModifyProcessCalendarEvent event) {
        ProcessCalendar calendar = getProcessCalendarForUser(calendarId, user);
        // The process must be one the calendar currently shows under its own criteria, without a
        // search form; otherwise it is reported as not found. This keeps callers from moving
        // another definition's process through this calendar.
        if (processes(calendar, null).stream().noneMatch(process -> process.getProcessId().equals(event.processId()))) {
            throw new CalendarNotFoundException("process", event.processId());
        }
        processService.setVariables(event.processId(), dates(calendar, event.startDateTime(), event.endDateTime(), event.allDay()));
    }

    private Map<String, String> dates(ProcessCalendar calendar, String start, String end, boolean allDay) {
        LocalDateTime startUtc = calendarDateConverter.toLocalDateTime(start, allDay);
        List<String> errors = new ArrayList<>();
        // The kind of day comes from the converted start. Sunday is checked against the holiday
        // flag, Saturday against the Saturday flag, and every other day against the workday flag.
        // For example, a Saturday start with Saturdays disallowed gives one error.
        DayOfWeek day = startUtc.getDayOfWeek();
        ProcessCreateRestriction allowed = calendar.getProcessCreateRestriction();
        if (day == DayOfWeek.SUNDAY ? !allowed.allowHolidays() : day == DayOfWeek.SATURDAY ? !allowed.allowSaturdays() : !allowed.allowWorkdays()) {
            errors.add(MessageHelper.getMessage("Dzien_niedozwolony", startUtc.toLocalDate()));
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
        Map<String, String> variables = new HashMap<>();
        // The start is always written to the calendar's start variable. The end is written only
        // when the calendar has an end variable and the event supplies an end; otherwise the end
        // variable is left unchanged.
        variables.put(calendar.getVariableIdStartDateTime(), calendarDateConverter.toString(startUtc, allDay));
        if (calendar.getVariableIdEndDateTime() != null && end != null) {
            variables.put(calendar.getVariableIdEndDateTime(), calendarDateConverter.toString(calendarDateConverter.toLocalDateTime(end, allDay), allDay));
        }
        return variables;
    }

    /**
     * The process is built only to render the name template and is never persisted here.
     */
    private static ProcessEntity withVariables(Map<String, String> variables) {
        ProcessEntity process = new ProcessEntity();
        process.getVariables().putAll(variables);
        return process;
    }
}
