package com.valdador.pwfl.calendar;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.calendar.share.ViewCalendarShareService;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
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
        ViewCalendar stored = getViewCalendarForUser(calendar.getId(), user);
        return variableCalendarEvents.events(stored, processes(stored, searchForm), calendarDateConverter.toLocalDateTime(from),
                calendarDateConverter.toLocalDateTime(to), timeZone);
    }

    public List<ProcessEntity> processes(ViewCalendar calendar, SearchFormModelDto searchForm) {
        List<AdvanceSearchVariableTable> viewVariables;
        try {
            viewVariables = new DBManagement().GetAllAdvanceSearchVariableInView(calendar.getView().getId().toString());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return processService.getProcesses(null).stream()
                .filter(process -> viewVariables.stream().filter(variable -> "true".equals(variable.getActive()))
                        .allMatch(variable -> Objects.equals(variable.getValue(), process.getVariables().get(variable.getName()))))
                .filter(process -> VariableCalendarEvents.matches(process, searchForm))
                .toList();
    }
}
