/*
 * Launches the application on a fresh temporary directory. Before any test it seeds two users, a
 * clerks group containing only ola, a two-level tree of resource groups and three resources, one
 * of them inactive, and signs in admin, jan and ola. Each test creates its own calendars through
 * the JSON API, but all tests share the server, the users and the resources. Two helpers do most
 * of the setup: event posts an event and returns the raw response so callers can check its status,
 * and id insists on 201 before reading the new id. Assertions mostly look for fragments of the
 * JSON bodies rather than parsing them.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Calendars of users, their events, invitations, shares and resources on a started server, with the
 * users admin, jan and ola (in the group clerks).
 */
class UserCalendarsIT {

    private static final String CALENDARS = "/api/calendar/user";
    /**
     * One week from Sunday 2026-12-20 to Sunday 2026-12-27, used as the query window for event
     * lists.
     */
    private static final String WEEK = "fromDateTime=2026-12-20T00:00:00Z&toDateTime=2026-12-27T00:00:00Z";

    private static LaunchedServer server;
    private static LaunchedServer.Browser admin;
    private static LaunchedServer.Browser jan;
    private static LaunchedServer.Browser ola;

    @BeforeAll
    static void start() throws Exception {
        server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-calendars"));
        String password = new BCryptPasswordEncoder().encode("User-1");
        // Small rooms (2) is a child of Rooms (1). Hall and the inactive Old room sit in group 1,
        // and Nook sits in group 2.
        server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values"
                        + " (5001, 'jan', '" + password + "', true, false, false), (5002, 'ola', '" + password + "', true, false, false)",
                "insert into pm_group (id, name) values (5001, 'clerks')",
                "insert into pm_user_groups (user_id, group_id) values (5002, 5001)",
                "insert into pm_calendar_resource_group (id, name, parentResourceGroupId) values (1, 'Rooms', null), (2, 'Small rooms', 1)",
                "insert into pm_calendar_resource (id, name, resourceGroupId, active) values (1, 'Hall', 1, true),"
                        + " (2, 'Nook', 2, true), (3, 'Old room', 1, false)");
        // Admin signs in with its own password, Admin-1; the SQL above does not create that
        // account.
        admin = server.signIn("admin", "Admin-1");
        jan = server.signIn("jan", "User-1");
        ola = server.signIn("ola", "User-1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void keepsCalendarsAndMovesTheirEventsWhenOneIsDeleted() throws Exception {
        long work = id(admin.json("POST", CALENDARS, "{\"name\":\"Work\",\"color\":\"#00f\"}"));
        long home = id(admin.json("POST", CALENDARS, "{\"name\":\"Home\",\"color\":\"#0f0\"}"));
        // The reply must show both the new name and the attached resource group 1.
        assertThat(admin.json("PATCH", CALENDARS + "/" + home, "{\"name\":\"House\",\"color\":\"#0f0\",\"resourceGroupsIds\":[1]}").body())
                .contains("\"name\":\"House\"", "\"resourceGroupsIds\":[1]");
        event(admin, home, "Gym", "2026-12-21T18:00:00Z", "2026-12-21T19:00:00Z", null);
        // Ola has no share, so a change to admin's calendar gets 404 rather than 403.
        assertThat(ola.json("PATCH", CALENDARS + "/" + home, "{\"name\":\"Mine\"}").statusCode()).isEqualTo(404);

        // The newCalendarId parameter moves the events of the deleted calendar into Work, so Gym
        // must show up there and the count of Work's events becomes 1.
        assertThat(admin.json("DELETE", CALENDARS + "/" + home + "?newCalendarId=" + work, null).statusCode()).isEqualTo(200);
        assertThat(admin.get(CALENDARS + "/" + work + "/events?" + WEEK).body()).contains("\"title\":\"Gym\"");
        assertThat(admin.get(CALENDARS + "/" + work + "/events/count").body()).isEqualTo("1");
        // Counts across the whole database and expects exactly one successful calendar-update
        // audit row.
        assertThat(server.query("select count(*) from pm_audit where type = 'AUDIT_UPDATE_USER_CALENDAR' and success")).containsExactly("1");
    }

    @Test
    void changesOneOccurrenceAndTheRestOfARecurringEvent() throws Exception {
        long calendar = id(admin.json("POST", CALENDARS, "{\"name\":\"Team\"}"));
        // A daily standup at 08:00Z for five days, 2026-12-21 to 2026-12-25.
        long standup = id(event(admin, calendar, "Standup", "2026-12-21T08:00:00Z", "2026-12-21T08:15:00Z", "FREQ=DAILY;COUNT=5"));
        // Names the occurrence to change by its original times, here the one on 2026-12-22. The
        // replace calls below retarget the same text to the 23rd and 24th.
        String occurrence = "\"startDateTime\":\"2026-12-22T08:00:00Z\",\"endDateTime\":\"2026-12-22T08:15:00Z\",\"allDay\":false";
        // A SINGLE change moves only the 22nd, to 09:00 with the title Moved.
        admin.json("PATCH", CALENDARS + "/" + calendar + "/events/recurrence/" + standup, "{\"userCalendarEventDto\":{\"title\":\"Moved\","
                + "\"startDateTime\":\"2026-12-22T09:00:00Z\",\"endDateTime\":\"2026-12-22T09:15:00Z\"},\"modifyRecurrenceEventDto\":{"
                + occurrence + ",\"modifyType\":\"SINGLE\"}}");
        // ALL_FROM at the 24th replaces the rest of the series with a new one at 10:00 that has
        // COUNT=2, so it runs on the 24th and 25th.
        admin.json("PATCH", CALENDARS + "/" + calendar + "/events/recurrence/" + standup, "{\"userCalendarEventDto\":{\"title\":\"Late\","
                + "\"startDateTime\":\"2026-12-24T10:00:00Z\",\"endDateTime\":\"2026-12-24T10:15:00Z\",\"recurrencePattern\":\"FREQ=DAILY;COUNT=2\"},"
                + "\"modifyRecurrenceEventDto\":{" + occurrence.replace("22T", "24T") + ",\"modifyType\":\"ALL_FROM\"}}");
        // Removes only the 23rd.
        admin.json("DELETE", CALENDARS + "/" + calendar + "/events/recurrence/" + standup,
                "{" + occurrence.replace("22T", "23T") + ",\"modifyType\":\"SINGLE\"}");

        // What remains is the 21st at 08:00, Moved at 09:00 on the 22nd, and 10:00 on the 24th and
        // 25th. No 08:00 occurrence may be left on the 22nd, 23rd or 24th.
        assertThat(admin.get(CALENDARS + "/" + calendar + "/events?" + WEEK).body())
                .contains("2026-12-21T08:00Z", "\"title\":\"Moved\"", "2026-12-22T09:00Z", "2026-12-24T10:00Z", "2026-12-25T10:00Z")
                .doesNotContain("2026-12-22T08:00Z", "2026-12-23T08:00Z", "2026-12-24T08:00Z");
        // The first series still starts on the 21st, but it is now cut off with UNTIL at the last
        // second of the 23rd, the day before the ALL_FROM split.
        assertThat(admin.get(CALENDARS + "/events/recurrence/first/" + standup).body())
                .contains("\"startDateTime\":\"2026-12-21T08:00Z\"", "\"recurrencePattern\":\"FREQ=DAILY;UNTIL=20261223T235959Z\"");
        // An unknown FREQ in the recurrence pattern gives a server error, not a validation error.
        assertThat(event(admin, calendar, "Bad", "2026-12-21T08:00:00Z", "2026-12-21T09:00:00Z", "FREQ=SOMETIMES").statusCode()).isEqualTo(500);
    }

    @Test
    void invitesUsersWhoAcceptOrDeclineAndAreThenBusyOrFree() throws Exception {
        long calendar = id(admin.json("POST", CALENDARS, "{\"name\":\"Meetings\"}"));
        String participants = ",\"participants\":[{\"userId\":\"jan\"},{\"userId\":\"ola\"}]}";
        // The times are sent with an offset of +01:00 and come back in UTC, so 10:00+01:00 becomes
        // 09:00Z.
        String review = admin.json("POST", CALENDARS + "/" + calendar + "/events", "{\"title\":\"Review\",\"startDateTime\":"
                + "\"2026-12-21T10:00:00+01:00\",\"endDateTime\":\"2026-12-21T11:00:00+01:00\"" + participants).body();
        // The leading brace is cut from the expected text so the check matches the end of jan's
        // participant object, whatever fields come before userId.
        assertThat(review).contains("\"startDateTime\":\"2026-12-21T09:00Z\"", "{\"userId\":\"jan\",\"status\":\"UNKNOWN\"}".substring(1));
        assertThat(admin.json("POST", CALENDARS + "/" + calendar + "/events", "{\"title\":\"Ghost\",\"startDateTime\":"
                + "\"2026-12-21T10:00:00Z\",\"endDateTime\":\"2026-12-21T11:00:00Z\",\"participants\":[{\"userId\":\"nobody\"}]}").statusCode())
                .isEqualTo(400);

        // Each user's list of unknown invitations must begin with [{"id":N,; N is taken as that
        // user's invitation to Review.
        String invitation = jan.get(CALENDARS + "/invitations/status/unknown").body().replaceAll("^\\[\\{\"id\":(\\d+),.*", "$1");
        String olaInvitation = ola.get(CALENDARS + "/invitations/status/unknown").body().replaceAll("^\\[\\{\"id\":(\\d+),.*", "$1");
        // Jan's invitation is not found for ola, so she cannot accept it.
        assertThat(ola.json("PATCH", CALENDARS + "/invitations/" + invitation + "/accept", null).statusCode()).isEqualTo(404);
        assertThat(jan.json("PATCH", CALENDARS + "/invitations/" + invitation + "/accept", null).body()).contains("\"status\":\"ACCEPTED\"");
        assertThat(ola.json("PATCH", CALENDARS + "/invitations/" + olaInvitation + "/decline", null).body()).contains("\"status\":\"DECLINED\"");

        // A window from 09:30Z to 09:45Z, inside the Review event from 09:00Z to 10:00Z.
        String during = "&fromDateTime=2026-12-21T09:30:00Z&toDateTime=2026-12-21T09:45:00Z&allDay=false";
        // Jan accepted, so he is busy in the window; ola declined, so she is free.
        assertThat(admin.get(CALENDARS + "/isUserAvailable?userId=jan" + during).body()).isEqualTo("false");
        assertThat(admin.get(CALENDARS + "/isUserAvailable?userId=ola" + during).body()).isEqualTo("true");
        // The accepted event shows in jan's default calendar, and he cannot edit it. After
        // declining, ola's default calendar is empty.
        assertThat(jan.get("/api/calendar/default/events?" + WEEK).body()).contains("\"title\":\"Review\"", "\"editable\":false");
        assertThat(jan.get(CALENDARS + "/events?" + WEEK).body()).contains("\"title\":\"Review\"");
        assertThat(ola.get("/api/calendar/default/events?" + WEEK).body()).isEqualTo("[]");

        String reviewId = review.replaceAll("^\\{\"id\":(\\d+),.*", "$1");
        // Deleting an event that has participants cancels it for them. Jan still sees it, marked
        // cancelled, until he hides it.
        assertThat(admin.json("DELETE", CALENDARS + "/events/" + reviewId, null).body()).contains("The event was cancelled.");
        assertThat(jan.get("/api/calendar/default/events?" + WEEK).body()).contains("\"cancelled\":true");
        jan.json("PATCH", CALENDARS + "/events/" + reviewId + "/hide", null);
        assertThat(jan.get("/api/calendar/default/events?" + WEEK).body()).isEqualTo("[]");
    }

    @Test
    void sharesCalendarsWithUsersAndGroupsAndByLinkAsICal() throws Exception {
        long calendar = id(admin.json("POST", CALENDARS, "{\"name\":\"Shared\"}"));
        event(admin, calendar, "Planning", "2026-12-22T10:00:00Z", "2026-12-22T11:00:00Z", "FREQ=WEEKLY;COUNT=3");
        String shares = CALENDARS + "/" + calendar + "/share";
        admin.json("POST", shares, "{\"userName\":\"jan\",\"permissionLevel\":\"VIEW_ONLY\"}");
        // Jan may only view, while clerks, and so ola, may add events. The unknown user nobody is
        // refused with 400, and the list totals the two valid shares.
        admin.json("POST", shares, "{\"groupName\":\"clerks\",\"permissionLevel\":\"ADD_EVENTS\"}");
        assertThat(admin.json("POST", shares, "{\"userName\":\"nobody\",\"permissionLevel\":\"VIEW_ONLY\"}").statusCode()).isEqualTo(400);
        assertThat(admin.get(shares).body()).startsWith("{\"total\":2,");

        assertThat(jan.get(CALENDARS + "/" + calendar + "/events?" + WEEK).body()).contains("\"title\":\"Planning\"");
        // View-only access stops jan from adding to the shared calendar, both directly and by
        // moving an event from his own calendar into it.
        assertThat(event(jan, calendar, "Mine", "2026-12-23T10:00:00Z", "2026-12-23T11:00:00Z", null).statusCode()).isEqualTo(403);
        long mine = id(event(jan, id(jan.json("POST", CALENDARS, "{\"name\":\"Jan's\"}")), "Mine", "2026-12-23T10:00:00Z", "2026-12-23T11:00:00Z", null));
        assertThat(jan.json("PATCH", CALENDARS + "/events/" + mine, "{\"title\":\"Mine\",\"calendarId\":" + calendar
                + ",\"startDateTime\":\"2026-12-23T10:00:00Z\",\"endDateTime\":\"2026-12-23T11:00:00Z\"}").statusCode()).isEqualTo(403);
        // Ola's group share with ADD_EVENTS lets her add an event.
        assertThat(event(ola, calendar, "Ours", "2026-12-23T10:00:00Z", "2026-12-23T11:00:00Z", null).statusCode()).isEqualTo(201);

        String link = admin.json("GET", CALENDARS + "/" + calendar + "/share/link/generate", null).body();
        // Only the owner may generate the share link; jan, with view-only access, gets 403.
        assertThat(jan.json("GET", CALENDARS + "/" + calendar + "/share/link/generate", null).statusCode()).isEqualTo(403);
        // Fetched without a session, the link returns text/calendar content holding the recurrence
        // rule and ola's event.
        HttpResponse<String> ical = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertThat(ical.headers().firstValue("Content-Type")).hasValue("text/calendar");
        assertThat(ical.body()).contains("SUMMARY:Planning", "RRULE:FREQ=WEEKLY;COUNT=3", "SUMMARY:Ours");
        // Once the link is deleted, the same URL answers 404.
        admin.json("DELETE", CALENDARS + "/" + calendar + "/share/link", null);
        assertThat(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode()).isEqualTo(404);

        // Jan posts to his default calendar, and his own share link must include that event.
        jan.json("POST", "/api/calendar/default/events", "{\"title\":\"Dentist\",\"startDateTime\":\"2026-12-22T14:00:00Z\","
                + "\"endDateTime\":\"2026-12-22T15:00:00Z\"}");
        String own = jan.json("GET", "/api/calendar/default/share/link/generate", null).body();
        assertThat(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(own)).build(),
                HttpResponse.BodyHandlers.ofString()).body()).contains("SUMMARY:Dentist");
    }

    @Test
    void offersSharedResourcesAndCancelsTheEventsThatBookOne() throws Exception {
        long calendar = id(admin.json("POST", CALENDARS, "{\"name\":\"Rooms\",\"resourceGroupsIds\":[1]}"));
        admin.json("POST", CALENDARS + "/" + calendar + "/share", "{\"userName\":\"jan\",\"permissionLevel\":\"VIEW_ONLY\"}");
        String resourceShares = "/api/calendar/resource/share";
        // Shares resource group 2 with jan. A share that names no user is refused with 400, and
        // jan may not list resource shares.
        assertThat(admin.json("POST", resourceShares, "{\"username\":\"jan\",\"resourceGroupId\":2}").statusCode()).isEqualTo(201);
        assertThat(admin.json("POST", resourceShares, "{\"resourceId\":1}").statusCode()).isEqualTo(400);
        assertThat(jan.get(resourceShares).statusCode()).isEqualTo(403);
        // Jan's tree shows only the branch of the group shared with him: Rooms holds only Small
        // rooms, which holds Nook; Hall does not appear.
        assertThat(jan.get(CALENDARS + "/" + calendar + "/resource/tree").body()).isEqualTo("[{\"id\":1,\"name\":\"Rooms\",\"group\":true,"
                + "\"children\":[{\"id\":2,\"name\":\"Small rooms\",\"group\":true,\"children\":[{\"id\":2,\"name\":\"Nook\",\"group\":false,"
                + "\"children\":[]}]}]}]");
        // Admin sees Hall, and allowedInactiveResources=3 also brings in the inactive Old room.
        assertThat(admin.get(CALENDARS + "/" + calendar + "/resource/tree?allowedInactiveResources=3").body())
                .contains("\"name\":\"Hall\"", "\"name\":\"Old room\"");

        // The talk books Nook every day from 2026-12-21 to 2026-12-23 at 10:00Z.
        admin.json("POST", CALENDARS + "/" + calendar + "/events", "{\"title\":\"Talk\",\"startDateTime\":\"2026-12-21T10:00:00Z\","
                + "\"endDateTime\":\"2026-12-21T11:00:00Z\",\"resourceIds\":[2],\"recurrencePattern\":\"FREQ=DAILY;COUNT=3\"}");
        // The daily series counts as one event for the resource, not as three occurrences.
        assertThat(admin.get(CALENDARS + "/events/countByResource?resourceId=2").body()).isEqualTo("1");
        // Cancels Nook's bookings between 2026-12-22 and 2026-12-23, which removes only the
        // occurrence on the 22nd.
        admin.json("POST", CALENDARS + "/events/cancelByResource?resourceId=2&fromDateTime=2026-12-22T00:00:00Z"
                + "&toDateTime=2026-12-23T00:00:00Z", null);
        assertThat(admin.get(CALENDARS + "/" + calendar + "/events?" + WEEK).body()).contains("2026-12-21T10:00Z", "2026-12-23T10:00Z")
                .doesNotContain("2026-12-22T10:00Z");
    }

    /**
     * Leaves recurrencePattern out entirely when pattern is null, and returns the raw response so
     * callers can assert a refusal.
     */
    private static HttpResponse<String> event(LaunchedServer.Browser user, long calendar, String title, String start, String end,
                                              String pattern) throws Exception {
        return user.json("POST", CALENDARS + "/" + calendar + "/events", "{\"title\":\"" + title + "\",\"startDateTime\":\"" + start
                + "\",\"endDateTime\":\"" + end + "\"" + (pattern == null ? "" : ",\"recurrencePattern\":\"" + pattern + "\"") + "}");
    }


    /**
     * Checks for 201 first, so a failed creation fails the test here. Otherwise parseLong would
     * throw on a body that does not begin with {"id":N,.
     */
    private static long id(HttpResponse<String> created) {
        assertThat(created.statusCode()).isEqualTo(201);
        return Long.parseLong(created.body().replaceAll("^\\{\"id\":(\\d+),.*", "$1"));
    }
}
