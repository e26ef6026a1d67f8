/*
 * Runs the workflow pages and JSON endpoints against one launched server whose data directory
 * holds the leave process package and whose shared database is seeded in start. The seed gives the
 * admin three activities of two leave processes, one of them closed, gives a second user one
 * activity, and adds a saved search view owned by the admin. All tests reuse the one server, the
 * signed-in admin browser and its CSRF token. Several tests add or update rows, so rows changed by
 * one test stay in place for the tests that run after it.
 */
package com.valdador.pwfl.web.controller.api.workflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.displaytag.util.ParamEncoder;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The workflow on a started server with the process definitions of leave.xpdl.
 */
class WorkflowIT {

    /**
     * Content type of the JSON bodies posted to the field endpoints.
     */
    private static final String JSON = "application/json";

    /**
     * Shared by every test: created once in start and closed in stop.
     */
    private static LaunchedServer server;
    private static LaunchedServer.Browser admin;
    /**
     * CSRF token of the admin session, sent as X-CSRF-TOKEN with each admin POST or PATCH; another
     * user must send the token of its own session, as the view test does.
     */
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        // The process package has to sit under data/processes of the data directory before
        // withSharedDatabase starts the server, so the copy comes first.
        Path data = Files.createTempDirectory("pwfl-workflow");
        Files.createDirectories(data.resolve("data/processes"));
        Files.copy(WorkflowIT.class.getResourceAsStream("/processes/leave.xpdl"), data.resolve("data/processes/leave.xpdl"));
        server = LaunchedServer.withSharedDatabase(data);
        // Seeds rows directly in SQL. a3 is closed and a4 belongs to the second user, so the
        // admin's open list holds only a1 and a2. The view variables cover each case the column
        // test needs: procName and days are active with extra false, procDefId and reason have no
        // active flag, and onlyLoggedUserTask is active but extra.
        server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (4001, 'jan', '"
                        + new BCryptPasswordEncoder().encode("User-1") + "', true, false, false)",
                "update pm_user set firstName = 'Ada', lastName = 'Admin' where user_name = 'admin'",
                "insert into pm_process_definition (id, processDefinitionId, packageId, name) values (4001, 'leave', 'hr', 'Leave')",
                "insert into pm_process (id, processDefinition_id, name, description, state, createdTime) values"
                        + " ('p1', 4001, 'Leave request', 'Anna, 3 days', 'OPEN_RUNNING', timestamp '2026-12-01 09:00:00'),"
                        + " ('p2', 4001, 'Leave request', 'Jan, 5 days', 'OPEN_RUNNING', timestamp '2026-12-02 09:00:00')",
                "insert into pm_activity (id, process_id, activityDefinitionId, name, state, createdTime) values"
                        + " ('a1', 'p1', 'approve', 'Approve the leave', 'OPEN_NOT_RUNNING_NOT_STARTED', timestamp '2026-12-01 10:00:00'),"
                        + " ('a2', 'p2', 'approve', 'Approve the leave', 'OPEN_RUNNING', timestamp '2026-12-02 10:00:00'),"
                        + " ('a3', 'p2', 'apply', 'Apply for leave', 'CLOSED_COMPLETED', timestamp '2026-11-30 10:00:00'),"
                        + " ('a4', 'p2', 'check', 'Check the days', 'OPEN_RUNNING', timestamp '2026-12-03 10:00:00')",
                "insert into pm_activity_assignee (activity_id, user_name) values ('a1', 'admin'), ('a2', 'admin'),"
                        + " ('a3', 'admin'), ('a4', 'jan')",
                "insert into pm_user_search_view (id, name, user_name) values (4001, 'Long leaves', 'admin')",
                "insert into pm_search_view_variable (id, view_id, name, variable_value, active, extra) values"
                        + " (4001, 4001, 'procDefId', 'leave', null, false), (4002, 4001, 'procName', null, 'on', false),"
                        + " (4003, 4001, 'days', '5', 'on', false), (4004, 4001, 'reason', null, null, false),"
                        + " (4005, 4001, 'onlyLoggedUserTask', 'true', 'on', true)");
        // The session and token of this sign-in are kept for all tests of the class.
        admin = server.signIn("admin", "Admin-1");
        csrf = admin.csrfToken();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void showsTheOpenActivitiesOfTheUserPagedSortedAndFiltered() throws Exception {
        // A refresh with an activity state answers with a redirect back to the bare list, and the
        // state is then kept in the session, as the next page shows.
        assertThat(admin.get("/ShowWorkListAction.do?refreshActivities=true&activityState=open").headers().firstValue("Location"))
                .hasValue("/ShowWorkListAction.do");
        assertThat(admin.get("/ShowWorkListAction.do").body()).contains("<h1>My tasks</h1>", "State: open");

        String list = admin.get("/ShowWorkListAction.do?redirect=ShowCalendar.do").body();
        // Two tasks, a1 and a2, since a3 is closed and a4 belongs to another user; a2, created a
        // day after a1, is listed first by default.
        assertThat(list).contains("<h1>Tasks of Ada Admin</h1>", "<p>2 tasks, 20 a page</p>");
        assertThat(list.indexOf("Jan, 5 days")).isLessThan(list.indexOf("Anna, 3 days"));
        // displaytag names its sort, order and page parameters per table, so they are encoded for
        // the table id task; o=2 asks displaytag for ascending order and s=1 sorts by the
        // description, putting the 3-day request before the 5-day one.
        ParamEncoder table = new ParamEncoder("task");
        String ascendingByDescription = admin.get("/ShowWorkListAction.do?redirect=ShowCalendar.do&"
                + table.encodeParameterName("o") + "=2&" + table.encodeParameterName("s") + "=1").body();
        assertThat(ascendingByDescription.indexOf("Anna, 3 days")).isLessThan(ascendingByDescription.indexOf("Jan, 5 days"));
        // Page 2 at 20 rows a page is empty, yet the count still reports both tasks.
        assertThat(admin.get("/ShowWorkListAction.do?redirect=ShowCalendar.do&" + table.encodeParameterName("p") + "=2").body())
                .contains("<p>2 tasks, 20 a page</p>").doesNotContain("<td>Leave request</td>");
        // The date filter takes epoch milliseconds; from the start of a2's creation day only a2 is
        // left, a1 being created the day before.
        long december2 = java.sql.Timestamp.valueOf("2026-12-02 00:00:00").getTime();
        assertThat(admin.get("/ShowWorkListAction.do?redirect=ShowCalendar.do&date=" + december2).body())
                .contains("<p>1 tasks, 20 a page</p>", "Jan, 5 days");
        // An unknown process key matches nothing and gives an empty list rather than an error.
        assertThat(admin.get("/ShowWorkListAction.do?redirect=ShowCalendar.do&processKey=other").body())
                .contains("<p>0 tasks, 20 a page</p>");
        assertThat(admin.get("/WorkflowViews.do").body()).contains("<h1>Views</h1>");
        // A fresh browser without a session is sent to the login page instead of the list.
        assertThat(server.new Browser().get("/ShowWorkListAction.do?redirect=ShowCalendar.do").headers().firstValue("Location")
                .orElseThrow()).startsWith("/Login.do");
    }

    @Test
    void keepsTheCriteriaOfANewSearchUnderItsIdForTheSession() throws Exception {
        String form = "application/x-www-form-urlencoded";
        // The criteria travel as Base64 of a JSON object, and the stored value is echoed back in
        // the same encoded form.
        String criteria = java.util.Base64.getEncoder().encodeToString("{\"processDefId\":\"leave\"}".getBytes());
        // Without searchFormModel the criteria are refused.
        assertThat(admin.post("/NewAdvanceProcessSearch.do", form, "searchId=s1", "X-CSRF-TOKEN", csrf).body())
                .contains("The search criteria are not valid.");
        // With valid criteria the answer is a redirect, relative to the current path, to the
        // search page under the same id.
        assertThat(admin.post("/NewAdvanceProcessSearch.do", form, "searchId=s1&searchFormModel=" + criteria,
                "X-CSRF-TOKEN", csrf).headers().firstValue("Location")).hasValue("NewAdvanceProcessSearch.do?searchId=s1");
        assertThat(admin.get("/NewAdvanceProcessSearch.do?searchId=s1").body())
                .contains("data-search-id=\"s1\"", "value=\"" + criteria + "\"");
        // The criteria are kept per session: another user asking for the same search id gets the
        // not-valid message.
        assertThat(server.signIn("jan", "User-1").get("/NewAdvanceProcessSearch.do?searchId=s1").body())
                .contains("The search criteria are not valid.");
        // Exactly two rows of this audit type exist, both unsuccessful: the admin's POST without
        // criteria and the second user's lookup; the successful save and lookup add none.
        assertThat(server.query("select username, success from pm_audit where type = 'AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES'"))
                .containsExactly("admin FALSE", "jan FALSE");
    }

    @Test
    void listsTheColumnsOfASavedView() throws Exception {
        // Only variables with the active flag set and extra false become columns, each shown by
        // its label: procName and days pass, reason and procDefId lack the flag, and
        // onlyLoggedUserTask is extra.
        String columns = admin.get("/GetViewVariableList.do?viewId=4001").body();
        assertThat(columns).contains("<li id=\"procName\">Process name</li>", "<li id=\"days\">Days</li>")
                .doesNotContain("reason", "onlyLoggedUserTask", "procDefId");
        // procName (id 4002) comes before days (id 4003).
        assertThat(columns.indexOf("procName")).isLessThan(columns.indexOf("days"));
    }

    @Test
    void movesThroughTheWorkListOneActivityAfterAnother() throws Exception {
        // With user_activities the neighbours come from the admin's open work list in its default
        // order, a2 then a1: next of a2 is a1, previous of a1 is a2, and a1 has no next.
        String source = "&acceptanceSource=user_activities";
        assertThat(admin.get("/api/form/sequential/next?processId=p2&activityId=a2" + source).body())
                .isEqualTo("{\"found\":true,\"activity\":{\"processId\":\"p1\",\"activityId\":\"a1\"}}");
        assertThat(admin.get("/api/form/sequential/previous?processId=p1&activityId=a1" + source).body())
                .contains("\"activityId\":\"a2\"");
        assertThat(admin.get("/api/form/sequential/next?processId=p1&activityId=a1" + source).body())
                .isEqualTo("{\"found\":false,\"activity\":null}");

        // Closing a1 in the database alone does not change the answer, because the list that next
        // walks is kept until it is invalidated.
        server.sql("update pm_activity set state = 'CLOSED_COMPLETED' where id = 'a1'");
        assertThat(admin.get("/api/form/sequential/next?processId=p2&activityId=a2" + source).body()).contains("\"found\":true");
        // The work list source is invalidated under view id 0 and needs the CSRF token; after the
        // list is opened again, a1 is closed and a2 has no next.
        admin.bytes("PATCH", "/api/form/sequential/view/0/invalidate?acceptanceSource=user_activities", null, null,
                "X-CSRF-TOKEN", csrf);
        admin.get("/ShowWorkListAction.do");
        assertThat(admin.get("/api/form/sequential/next?processId=p2&activityId=a2" + source).body()).contains("\"found\":false");
        // The flag comes back as a bare JSON boolean, not an object.
        assertThat(admin.get("/api/form/sequential/enabled").body()).isEqualTo("false");
    }

    @Test
    void movesThroughTheActivitiesOfTheProcessesThatAViewFinds() throws Exception {
        // Adds a third process with days 5, and gives the second user a5 in it and a6 in p1, whose
        // days value is 3.
        server.sql("insert into pm_process (id, processDefinition_id, name, description, state, createdTime) values"
                        + " ('p3', 4001, 'Leave request', 'Ola, 5 days', 'OPEN_RUNNING', timestamp '2026-12-04 09:00:00')",
                "insert into pm_process_variable (process_id, variable_id, variable_value) values ('p1', 'days', '3'), ('p2', 'days', '5'),"
                        + " ('p3', 'days', '5')",
                "insert into pm_activity (id, process_id, activityDefinitionId, name, state, createdTime) values"
                        + " ('a5', 'p3', 'approve', 'Approve the leave', 'OPEN_RUNNING', timestamp '2026-12-05 10:00:00'),"
                        + " ('a6', 'p1', 'check', 'Check the days', 'OPEN_RUNNING', timestamp '2026-12-04 10:00:00')",
                "insert into pm_activity_assignee (activity_id, user_name) values ('a5', 'jan'), ('a6', 'jan')");
        LaunchedServer.Browser jan = server.signIn("jan", "User-1");
        // View 4001 keeps leave processes with days 5 and carries the extra onlyLoggedUserTask
        // flag, so for the second user it yields a5 of p3 and a4 of p2, while a6 drops out because
        // p1 has 3 days; a5 comes first, so its next is a4.
        String view = "&viewId=4001&acceptanceSource=view";
        assertThat(jan.get("/api/form/sequential/next?processId=p3&activityId=a5" + view).body())
                .isEqualTo("{\"found\":true,\"activity\":{\"processId\":\"p2\",\"activityId\":\"a4\"}}");
        assertThat(jan.get("/api/form/sequential/previous?processId=p2&activityId=a4" + view).body()).contains("\"activityId\":\"a5\"");
        // An unknown view id finds no neighbour instead of failing.
        assertThat(jan.get("/api/form/sequential/next?processId=p3&activityId=a5&viewId=999&acceptanceSource=view").body())
                .contains("\"found\":false");

        // Lowering p2 to 3 days shows only after the view's kept list is invalidated; then a5 has
        // no next.
        server.sql("update pm_process_variable set variable_value = '3' where process_id = 'p2'");
        assertThat(jan.get("/api/form/sequential/next?processId=p3&activityId=a5" + view).body()).contains("\"found\":true");
        // The PATCH carries the token of the second user's own session.
        jan.bytes("PATCH", "/api/form/sequential/view/4001/invalidate?acceptanceSource=view", null, null, "X-CSRF-TOKEN", jan.csrfToken());
        assertThat(jan.get("/api/form/sequential/next?processId=p3&activityId=a5" + view).body()).contains("\"found\":false");
    }

    @Test
    void keepsTheProcessAndActivityFieldsOfADefinition() throws Exception {
        // Each POST replaces the whole field list of the definition: the second save keeps reason,
        // adds approver at position 1 and deletes days, which held position 0; the answer lists
        // saved and deleted fields with their ids.
        admin.post("/api/processField?processDefId=leave", JSON, "[{\"variableId\":\"days\"},{\"variableId\":\"reason\"}]",
                "X-CSRF-TOKEN", csrf);
        String changed = admin.post("/api/processField?processDefId=leave", JSON,
                "[{\"variableId\":\"reason\"},{\"variableId\":\"approver\"}]", "X-CSRF-TOKEN", csrf).body();
        assertThat(changed).contains("\"savedFields\":[{\"id\"", "\"variableId\":\"approver\",\"position\":1}]",
                "\"deletedFields\":[{\"id\"", "\"variableId\":\"days\",\"position\":0}]");
        // Activity fields are kept apart from process fields: days saved here does not return at
        // process level, and reason does not show for the activity.
        admin.post("/api/processField?processDefId=leave&activityDefId=approve", JSON, "[{\"variableId\":\"days\"}]",
                "X-CSRF-TOKEN", csrf);

        // Each field comes back with its id, position and the variable name from the process
        // definition, both plain and translated.
        assertThat(admin.get("/api/processField?processDefId=leave").body()).matches(
                "\\[\\{\"id\":\\d+,\"variableId\":\"reason\",\"position\":0,\"variableName\":\"Reason\",\"translatedVariableName\":\"Reason\"},"
                        + "\\{\"id\":\\d+,\"variableId\":\"approver\",\"position\":1,.*}]");
        assertThat(admin.get("/api/processField?processDefId=leave&activityDefId=approve").body()).contains("\"variableId\":\"days\"")
                .doesNotContain("reason");
        // The five parameters belong to the activity save alone: saved holds days, while deleted
        // and updated are empty.
        assertThat(server.query("select p.name, p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_CHANGE_SELECTED_TASK_FIELDS' order by p.name"))
                .containsExactly("activityDefId approve", "deleted ", "processDefId leave", "saved days", "updated ");
        // The second user, not an administrator, gets 403 when reading the fields.
        assertThat(server.signIn("jan", "User-1").get("/api/processField?processDefId=leave").statusCode()).isEqualTo(403);
    }

    @Test
    void keepsTheProcessHeaderFieldsOfADefinition() throws Exception {
        assertThat(admin.get("/api/processHeaderFields/types").body()).startsWith("[\"PROCESS_NAME\",");
        // Each save replaces the list: the second drops PROCESS_STATE, moves PROCESS_NAME to
        // position 0 and adds ACTIVITY_NAME, so the list read back equals the second request once
        // the generated ids are removed.
        admin.post("/api/processHeaderFields?processDefId=leave", JSON,
                "[{\"type\":\"PROCESS_NAME\",\"position\":1},{\"type\":\"PROCESS_STATE\",\"position\":0}]", "X-CSRF-TOKEN", csrf);
        admin.post("/api/processHeaderFields?processDefId=leave", JSON,
                "[{\"type\":\"PROCESS_NAME\",\"position\":0},{\"type\":\"ACTIVITY_NAME\",\"position\":1}]", "X-CSRF-TOKEN", csrf);
        assertThat(admin.get("/api/processHeaderFields?processDefId=leave").body().replaceAll("\"id\":\\d+,", ""))
                .isEqualTo("[{\"type\":\"PROCESS_NAME\",\"position\":0},{\"type\":\"ACTIVITY_NAME\",\"position\":1}]");
        // The first save deleted nothing and audits an empty value; the second deleted the state
        // field and audits it by its label.
        assertThat(server.query("select p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_CHANGE_SELECTED_PROCESS_HEADER_FIELDS' and p.name = 'deleted'"))
                .containsExactly("", "State");
    }

    @Test
    void namesTheDefinitionsOfAGroupsRightsThatHaveRunOrNot() throws Exception {
        // Writes a second package into the running server's process directory; its trip definition
        // has no database row, unlike leave.
        Files.writeString(server.data().resolve("data/processes/trip.xpdl"), "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"travel\">"
                + "<WorkflowProcesses><WorkflowProcess Id=\"trip\" Name=\"Trip\"/></WorkflowProcesses></Package>");
        server.sql("insert into pm_right (id, right_level, owner_name, owner_group) values"
                + " (4101, 'system.workflow.processes.create.trip', 'clerks', true), (4102, 'system.workflow.processes.view.leave', 'clerks', true)");
        // Definitions are named as package id dot process id, so the list holds travel.trip, known
        // only from its file, as well as hr.leave, which also has a row.
        assertThat(admin.get("/api/rights/partial?resourceName=clerks&isGroup=true").body())
                .startsWith("[{\"section\":\"processes\",\"details\":[").contains("\"travel.trip\"", "\"hr.leave\"");
    }
}
