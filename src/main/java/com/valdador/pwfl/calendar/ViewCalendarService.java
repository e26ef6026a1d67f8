/*
 * Serves view calendars read-only. The share service checks that the user may see the calendar,
 * ProcessService supplies the view's processes, and the search form narrows them.
 * VariableCalendarEvents then turns the remaining processes into events for the period.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.calendar.share.ViewCalendarShareService;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calendars of the processes that a saved search view finds: those whose variables hold the view's
 * active values.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ViewCalendarService {

    private final ViewCalendarShareService viewCalendarShareService;
    private final ProcessService processService;
    private final VariableCalendarEvents variableCalendarEvents;
    private final CalendarDateConverter calendarDateConverter;

    /**
     * @throws CalendarNotFoundException unless the calendar is the user's or shared with the user
     */
    public ViewCalendar getViewCalendarForUser(Long id, User user) {
        return viewCalendarShareService.getCalendarForUser(ViewCalendar.class, id, user);
    }

    public List<CalendarEvent> getEventsForViewCalendarByInterval(ViewCalendar calendar, User user, OffsetDateTime from, OffsetDateTime to,
                                                                  SearchFormModelDto searchForm, TimeZone timeZone) {
        // Only the passed calendar's id is used. The calendar is reloaded with the visibility
        // check, so the stored variables and templates apply, not the caller's.
        ViewCalendar stored = getViewCalendarForUser(calendar.getId(), user);
        return variableCalendarEvents.events(stored, processes(stored, searchForm), calendarDateConverter.toLocalDateTime(from),
                calendarDateConverter.toLocalDateTime(to), timeZone);
    }

    public List<ProcessEntity> processes(ViewCalendar calendar, SearchFormModelDto searchForm) {
        // Does no access check of its own; getEventsForViewCalendarByInterval calls it with a
        // calendar it has already checked. A null search form keeps every process of the view.
        return processService.getProcessesOfView(calendar.getView().getId()).stream()
                .filter(process -> VariableCalendarEvents.matches(process, searchForm))
                .toList();
    }
}
