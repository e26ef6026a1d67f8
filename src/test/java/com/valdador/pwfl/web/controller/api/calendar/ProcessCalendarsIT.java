/*
 * Starts a local HTTP server that serves an iCal feed from a shared atomic reference. It then
 * launches the application on a temporary data directory holding one process definition, seeds
 * users, a group and a saved search view through SQL, and signs in two browsers before any test
 * runs. Tests create calendars through the JSON API as jan and compare what jan and ola each see,
 * so they rely on those seeded rows. A test can swap the feed so that a later sync request fetches
 * changed content. Both servers are stopped once after all tests.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.webapp.LaunchedServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * External calendars read from a local iCal server, process calendars that start and move
 * processes, and view calendars, on a started server with the users jan and ola (in clerks).
 */
class ProcessCalendarsIT {

    /**
     * Template with one all-day event, whose summary is filled in by formatted, and one weekly
     * event limited by COUNT=3. In the MONTH window its occurrences fall on 2026-12-21, 2026-12-28
     * and 2027-01-04, all at 09:00Z.
     */
    private static final String ICAL = """
            BEGIN:VCALENDAR
            VERSION:2.0
            PRODID:-//test//EN
            BEGIN:VEVENT
            UID:xmas@test
            DTSTART;VALUE=DATE:20261225
            DTEND;VALUE=DATE:20261226
            SUMMARY:%s
            END:VEVENT
            BEGIN:VEVENT
            UID:sync@test
            DTSTART:20261221T090000Z
            DTEND:20261221T093000Z
            RRULE:FREQ=WEEKLY;COUNT=3
            SUMMARY:Weekly sync
            END:VEVENT
            END:VCALENDAR
            """;
    /**
     * Window from 2026-12-20 to 2027-01-10, wide enough to hold the all-day event and all three
     * weekly occurrences.
     */
    private static final String MONTH = "fromDateTime=2026-12-20T00:00:00Z&toDateTime=2027-01-10T00:00:00Z";

    private static LaunchedServer server;
    private static HttpServer ical;
    /**
     * Read by the iCal handler on every request, on a thread of the HttpServer rather than the
     * test thread, so a set here changes what the next fetch returns.
     */
    private static final AtomicReference<String> feed = new AtomicReference<>(ICAL.formatted("Christmas"));
    private static LaunchedServer.Browser jan;
    private static LaunchedServer.Browser ola;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through
        // getAddress().getPort().
        ical = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        ical.createContext("/holidays.ics", exchange -> {
            // The text block has LF line ends, and each is rewritten as CRLF because iCalendar
            // lines end in CRLF; the byte count then gives the exact Content-Length.
            byte[] body = feed.get().replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ical.start();
        // The leave.xpdl resource goes under data/processes before launch, so the server starts
        // with that process definition in its data directory.
        Path data = Files.createTempDirectory("pwfl-process-calendars");
        Files.createDirectories(data.resolve("data/processes"));
        Files.copy(ProcessCalendarsIT.class.getResourceAsStream("/processes/leave.xpdl"), data.resolve("data/processes/leave.xpdl"));
        server = LaunchedServer.withSharedDatabase(data);
        // One hash serves both users, so jan and ola both sign in with User-1.
        String password = new BCryptPasswordEncoder().encode("User-1");
        // Jan and ola get ids 5001 and 5002, and only ola joins clerks. Search view 1 belongs to
        // jan, and the view calendar in the second test builds on it.
        server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values"
                        + " (5001, 'jan', '" + password + "', true, false, false), (5002, 'ola', '" + password + "', true, false, false)",
                "insert into pm_group (id, name) values (5001, 'clerks')",
                "insert into pm_user_groups (user_id, group_id) values (5002, 5001)",
                "insert into pm_user_search_view (id, name, user_name) values (1, 'Holidays', 'jan')",
                "insert into pm_search_view_variable (id, view_id, name, variable_value, active, extra) values"
                        + " (1, 1, 'procDefId', 'leave', null, false), (2, 1, 'reason', 'rest', 'on', false)");
        jan = server.signIn("jan", "User-1");
        ola = server.signIn("ola", "User-1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        ical.stop(0);
    }

    @Test
    void readsAndSyncsAnExternalCalendarSharedWithAUser() throws Exception {
        String url = "http://localhost:" + ical.getAddress().getPort() + "/holidays.ics";
        String created = jan.json("POST", "/api/calendar/external", "{\"name\":\"Holidays\",\"url\":\"" + url + "\"}").body();
        // Takes N from a body that begins with {"id":N,. If the body does not match, replaceAll
        // returns it unchanged.
        String id = created.replaceAll("^\\{\"id\":(\\d+),.*", "$1");
        // No context serves /missing.ics, so the local server answers 404, and creating a calendar
        // from that URL must fail with 400.
        assertThat(jan.json("POST", "/api/calendar/external", "{\"name\":\"Broken\",\"url\":\"" + url.replace("holidays", "missing") + "\"}").statusCode()).isEqualTo(400);
        String events = "/api/calendar/external/" + id + "/events?" + MONTH + "&timeZone=UTC";
        assertThat(jan.get(events).body()).contains("\"title\":\"Christmas\"", "\"startDateTime\":\"2026-12-25\"",
                "2026-12-21T09:00Z", "2026-12-28T09:00Z", "2027-01-04T09:00Z");
        // In a zone behind UTC, the all-day date must stay 2026-12-25 and not shift to the day
        // before.
        assertThat(jan.get(events.replace("UTC", "America/New_York")).body()).contains("\"startDateTime\":\"2026-12-25\"");

        // Ola has no share yet, so the calendar is hidden from her as not found.
        assertThat(ola.json("GET", events, null).statusCode()).isEqualTo(404);
        // Ola reaches the calendar only through her clerks membership. The feed then changes, and
        // the sync request must pull the new title for her.
        jan.json("POST", "/api/calendar/external/" + id + "/share", "{\"groupName\":\"clerks\"}");
        feed.set(ICAL.formatted("Christmas Day"));
        jan.json("GET", "/api/calendar/external/sync/" + id, null);
        assertThat(ola.get(events).body()).contains("\"title\":\"Christmas Day\"");
    }

    @Test
    void startsAndMovesProcessesThroughTheirCalendar() throws Exception {
        String calendar = jan.json("POST", "/api/calendar/process", "{\"name\":\"Leaves\",\"processDefId\":\"leave\","
                + "\"variableIdStartDateTime\":\"start\",\"variableIdEndDateTime\":\"end\",\"allDay\":true,\"nameTemplate\":\"Leave\","
                + "\"nameTemplateDay\":\"${reason} leave\",\"allowWorkdays\":true,\"processCreateType\":\"CALENDAR\","
                + "\"criteria\":[{\"type\":\"VARIABLE\",\"variableId\":\"reason\",\"operator\":\"NOT_EQUAL\",\"value\":\"sick\"}]}").body()
                .replaceAll("^\\{\"id\":(\\d+),.*", "$1");
        String events = "/api/calendar/process/" + calendar + "/events";
        // Starts a process over 2026-12-21 to 2026-12-23. The reply carries the new processId and
        // the id of its activity, which must be that processId followed by _apply.
        String started = jan.json("POST", events, "{\"startDateTime\":\"2026-12-21\",\"endDateTime\":\"2026-12-23\",\"allDay\":true}").body();
        String process = started.replaceAll("^\\{\"processId\":\"([^\"]+)\".*", "$1");
        assertThat(started).endsWith("\"activityId\":\"" + process + "_apply\"}");
        // A start on 2026-12-26 must be refused with exactly this body.
        assertThat(jan.json("POST", events, "{\"startDateTime\":\"2026-12-26\",\"allDay\":true}").body())
                .isEqualTo("{\"success\":false,\"processId\":null,\"errors\":[\"Processes may not be started on 2026-12-26.\"]}");
        assertThat(jan.get("/ShowWorkListAction.do?redirect=ShowCalendar.do").body()).contains("<td>Leave</td>", "<td>Apply for leave</td>");

        // Gives the process a reason of rest, so the day template ${reason} leave renders as rest
        // leave after the move.
        server.sql("insert into pm_process_variable (process_id, variable_id, variable_value) values ('" + process + "', 'reason', 'rest')");
        jan.json("PATCH", events, "{\"processId\":\"" + process + "\",\"startDateTime\":\"2026-12-28\",\"endDateTime\":\"2026-12-30\",\"allDay\":true}");
        assertThat(jan.get(events + "?" + MONTH).body()).contains("\"startDateTime\":\"2026-12-28\"", "\"endDateTime\":\"2026-12-30\"",
                "\"titleDay\":\"rest leave\"");

        // Adds trip1 under another definition and sick1 under the same definition as the started
        // process, with reason sick. The view events below must leave out both.
        server.sql("insert into pm_process_definition (id, processDefinitionId, packageId, name) values (9001, 'trip', 'travel', 'Trip')",
                "insert into pm_process (id, processDefinition_id, name, state, createdTime) values"
                        + " ('trip1', 9001, 'Trip', 'OPEN_RUNNING', current_timestamp), ('sick1', (select processDefinition_id from pm_process"
                        + " where id = '" + process + "'), 'Leave', 'OPEN_RUNNING', current_timestamp)",
                "insert into pm_process_variable (process_id, variable_id, variable_value) values ('trip1', 'reason', 'rest'),"
                        + " ('trip1', 'start', '2026-12-29'), ('sick1', 'reason', 'sick'), ('sick1', 'start', '2026-12-29')");
        String view = jan.json("POST", "/api/calendar/view", "{\"name\":\"Rest\",\"viewId\":1,\"variableIdStartDateTime\":\"start\","
                + "\"allDay\":true,\"nameTemplate\":\"${reason}\"}").body().replaceAll("^\\{\"id\":(\\d+),.*", "$1");
        // View 99 was never seeded, so creating a calendar on it must fail with 404.
        assertThat(jan.json("POST", "/api/calendar/view", "{\"name\":\"None\",\"viewId\":99}").statusCode()).isEqualTo(404);
        assertThat(jan.get("/api/calendar/view/" + view + "/events?" + MONTH).body()).contains("\"title\":\"rest\"", "\"processId\":\"" + process)
                .doesNotContain("trip1", "sick1");

        // Before the share, ola gets 404 here, the same as for the external calendar.
        assertThat(ola.json("GET", events + "?" + MONTH, null).statusCode()).isEqualTo(404);
        jan.json("POST", "/api/calendar/process/" + calendar + "/share", "{\"userName\":\"ola\"}");
        // The generated link serves iCal to a client with no session, and it shows the moved
        // dates.
        String link = jan.json("GET", "/api/calendar/process/" + calendar + "/share/link/generate", null).body();
        assertThat(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(),
                HttpResponse.BodyHandlers.ofString()).body()).contains("SUMMARY:Leave", "DTSTART;VALUE=DATE:20261228");
        // Being shared with ola lets her read the calendar but not delete it (403); jan, its
        // creator, can delete it.
        assertThat(ola.json("DELETE", "/api/calendar/process/" + calendar, null).statusCode()).isEqualTo(403);
        assertThat(jan.json("DELETE", "/api/calendar/process/" + calendar, null).statusCode()).isEqualTo(200);
    }
}
