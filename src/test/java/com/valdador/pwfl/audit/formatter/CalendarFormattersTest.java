/*
 * Checks the calendar audit formatters against one user calendar, one resource and one process
 * calendar inserted here. Names are taken from the database where the id has a row. Changed values
 * arrive as old;new pairs and come out as old > new. Enum codes are shown as words, and event
 * start times are shown in the event's own time zone.
 */
package com.valdador.pwfl.audit.formatter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.valdador.pwfl.ApplicationTest;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class CalendarFormattersTest extends ApplicationTest {

    @Autowired
    private DataSource dataSource;

    @Test
    void namesCalendarsAndResourcesAndShowsEventTimesInTheirZone() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Calendar 7 is named Team, so any stale name passed in for it is replaced.
        jdbc.execute("insert into pm_calendar (id, calendar_type, name) values (7, 'USER', 'Team')");
        jdbc.execute("insert into pm_calendar_resource (id, name, active) values (1, 'Hall', true)");

        // The id finds Team in the database, and both the name pair and calendarName are left out.
        assertThat(new UserCalendarFormatter().format(new HashMap<>(Map.of("id", "7", "name", "Old;New", "calendarName", "Stale",
                "newCalendarId", "8")))).containsExactly(entry("CALENDAR_ID", "7"), entry("CALENDAR_NAME", "Team"),
                entry("NEW_CALENDAR_ID", "8"));
        // The calendar is given as id:name, and only the id is used. 09:00 UTC in Warsaw reads
        // 10:00 at the winter offset +01:00 and 11:00 at the summer offset +02:00. Resource 1
        // takes the name Hall from its row, while 9 has no row and keeps the name Gone. Recurrence
        // patterns are split on a newline rather than on a semicolon.
        assertThat(new UserCalendarEventFormatter().format(new HashMap<>(Map.of("calendar", "7:Stale", "allDay", "false;false",
                "startDateTimeUTC", "2026-12-21T09:00;2026-07-01T09:00", "timeZone", "Europe/Warsaw;Europe/Warsaw",
                "resources", "1:Old,9:Gone", "recurrencePattern", "FREQ=DAILY\nFREQ=WEEKLY", "deleteStatus", "CANCELLED"))))
                .containsEntry("CALENDAR_EVENT_CALENDAR", "Team")
                .containsEntry("CALENDAR_EVENT_START_DATE_TIME_UTC", "2026-12-21 10:00+01:00 > 2026-07-01 11:00+02:00")
                .containsEntry("CALENDAR_EVENT_RESOURCES", "Hall, Gone")
                .containsEntry("CALENDAR_EVENT_RECURRENCE_PATTERN", "FREQ=DAILY > FREQ=WEEKLY")
                .containsEntry("CALENDAR_EVENT_DELETE_STATUS", "Cancelled");
        // An event with no calendar is shown in My calendar.
        assertThat(new UserCalendarEventFormatter().format(new HashMap<>(Map.of("title", "Talk"))))
                .containsExactly(entry("CALENDAR_EVENT_CALENDAR", "My calendar"), entry("CALENDAR_EVENT_TITLE", "Talk"));
        // Permission codes become words on both sides of the change.
        assertThat(new UserCalendarShareFormatter().format(new HashMap<>(Map.of("calendarId", "7", "calendarName", "Stale",
                "groupName", "clerks", "permissionLevel", "VIEW_ONLY;ADD_EVENTS"))))
                .containsEntry("CALENDAR_EVENT_CALENDAR", "Team").containsEntry("CALENDAR_SHARE_GROUPNAME", "clerks")
                .containsEntry("CALENDAR_SHARE_PERMISSION_LEVEL", "View only > Adding events");
        // NEVER is shown as Never; the formatters below pass their ids through under their own
        // keys.
        assertThat(new CalendarResourceFormatter().format(new HashMap<>(Map.of("name", "Hall", "allowOverlappingEvents", "NEVER"))))
                .containsExactly(entry("CALENDAR_RESOURCE_NAME", "Hall"), entry("CALENDAR_RESOURCE_ALLOW_OVERLAPPING_EVENTS", "Never"));
        assertThat(new CalendarResourceGroupFormatter().format(new HashMap<>(Map.of("id", "2", "parentResourceGroupId", "1"))))
                .containsExactly(entry("CALENDAR_RESOURCE_GROUP_ID", "2"), entry("CALENDAR_RESOURCE_GROUP_PARENT_RESOURCE_GROUP_ID", "1"));
        assertThat(new CalendarResourceShareFormatter().format(new HashMap<>(Map.of("username", "jan", "resourceId", "1"))))
                .containsExactly(entry("CALENDAR_RESOURCE_SHARE_USERNAME", "jan"), entry("CALENDAR_RESOURCE_SHARE_RESOURCE_ID", "1"));
        assertThat(new CancelUserCalendarEventsFormatter().format(new HashMap<>(Map.of("resourceId", "1", "toDateTime", "2026-12-23"))))
                .containsExactly(entry("CALENDAR_RESOURCE_ID", "1"), entry("CALENDAR_TO_DATETIME", "2026-12-23"));
        assertThat(new UserCalendarEventInvitationFormatter().format(new HashMap<>(Map.of("id", "4"))))
                .containsExactly(entry("CALENDAR_EVENT_INVITATION_ID", "4"));
    }

    @Test
    void formatsExternalAndProcessCalendarsAndTheirShares() {
        // A process calendar named Leaves, with id 9.
        new JdbcTemplate(dataSource).execute("insert into pm_calendar (id, calendar_type, name, allDay, allowWorkdays, allowSaturdays, allowHolidays)"
                + " values (9, 'PROCESS', 'Leaves', false, true, true, true)");

        // Name and URL pairs of an external calendar become old > new.
        assertThat(new ExternalCalendarFormatter().format(new HashMap<>(Map.of("name", "Old;New", "url", "http://a;http://b"))))
                .containsExactly(entry("CALENDAR_NAME", "Old > New"), entry("CALENDAR_URL", "http://a > http://b"));
        // The create type codes become words, FORM as Form and CALENDAR as In the calendar, while
        // the criteria are shown unchanged.
        assertThat(new ProcessCalendarFormatter().format(new HashMap<>(Map.of("processDefId", "leave",
                "processCreateType", "FORM;CALENDAR", "criteria", "VARIABLE reason NOT_EQUAL sick"))))
                .containsExactly(entry("PROCESS_DEF_ID", "leave"), entry("CALENDAR_PROCESS_CREATE_TYPE", "Form > In the calendar"),
                        entry("CALENDAR_CRITERIA", "VARIABLE reason NOT_EQUAL sick"));
        // The share keeps the given calendar id and shows the stored name Leaves rather than
        // Stale.
        assertThat(new ProcessCalendarShareFormatter().format(new HashMap<>(Map.of("calendarId", "9", "calendarName", "Stale",
                "userName", "ola")))).containsExactly(entry("CALENDAR_SHARE_CALENDAR_ID", "9"), entry("CALENDAR_EVENT_CALENDAR", "Leaves"),
                entry("CALENDAR_SHARE_USERNAME", "ola"));
    }
}
