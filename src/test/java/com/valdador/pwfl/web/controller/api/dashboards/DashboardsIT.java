/*
 * Starts one server for all tests, with the compiled example dashboard module copied into the
 * webapp, seeds users, a group, dashboards, shares, gadgets, a right and default-view settings by
 * SQL, and signs three users in once. The tests then reuse that server and those sessions. They
 * read the redirects that the landing URLs send back, query dashboards by type, user and group,
 * post gadget properties with each session's CSRF token and check which rows reached the database,
 * and post load audits and then read the audit tables.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Dashboards, gadgets and the view users land on, on a started server with the example plug-in's
 * gadget definitions and default view (ExampleDashboardModules).
 */
class DashboardsIT {

    /**
     * The content type of every form post, whether sent through post or directly where a test
     * needs the status code.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    private static LaunchedServer server;
    /**
     * The admin account is never inserted by the SQL below, so the launched server must already
     * provide it.
     */
    private static LaunchedServer.Browser admin;
    private static LaunchedServer.Browser jan;
    private static LaunchedServer.Browser ola;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createTempDirectory("pwfl-dashboards");
        Path webapp = LaunchedServer.copyWebapp(data.resolve("webapp"));
        // The example module's class is copied from the test build output into WEB-INF/classes so
        // the launched webapp loads its gadget definitions and default view. The test classes must
        // therefore be compiled before this runs, and the parent folders are created first because
        // Files.copy does not create them.
        String example = "com/valdador/pwfl/dashboard/ExampleDashboardModules.class";
        Files.createDirectories(webapp.resolve("WEB-INF/classes").resolve(example).getParent());
        Files.copy(Path.of("target/test-classes").resolve(example), webapp.resolve("WEB-INF/classes").resolve(example));
        server = LaunchedServer.withSharedDatabase(data, webapp);
        // One hash serves all four users, so they share a password. The hash is spliced into the
        // SQL literal as text.
        String password = new BCryptPasswordEncoder().encode("User-1");
        // Users 5001 to 5004, with guest marked anonymous, and only ola in clerks. Dashboard 3
        // belongs to jan and is shared with ola by user name, and dashboard 4 is shared with
        // clerks. Gadget 11 sits on system dashboard 1 and gadget 12 on dashboard 3. The clerks
        // right is what the tests expect to keep Managers out of ola's and the clerks' view. guest
        // has no DEFAULT_VIEW row.
        server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (5001, 'jan', '" + password
                        + "', true, false, false), (5002, 'ola', '" + password + "', true, false, false),"
                        + " (5003, 'kasia', '" + password + "', true, false, false), (5004, 'guest', '" + password + "', true, true, false)",
                "insert into pm_group (id, name) values (5001, 'clerks')",
                "insert into pm_user_groups (user_id, group_id) values (5002, 5001)",
                "insert into pm_dashboard (id, dashboard_type, name, defaultDashboard, owner_id) values (1, 'SYSTEM', 'Company', true, null),"
                        + " (2, 'SYSTEM', 'Managers', false, null), (3, 'USER', 'Jan desk', false, 5001), (4, 'USER', 'Team board', false, 1)",
                "insert into pm_dashboard_group_share (dashboard_id, group_name) values (4, 'clerks')",
                "insert into pm_dashboard_user_share (dashboard_id, user_name) values (3, 'ola')",
                "insert into pm_gadget (id, gadget_type, dashboard_id, name, definitionKey, pluginKey) values"
                        + " (11, 'SYSTEM', 1, 'Company tasks', 'tasks', 'example'), (12, 'USER', 3, 'Jan tasks', 'tasks', 'example')",
                "insert into pm_gadget_property (gadget_id, property_name, property_value) values (11, 'rows', '10'), (12, 'rows', '5')",
                "insert into pm_right (id, right_level, owner_name, owner_group) values (5001, 'hidesystemdashboard.2', 'clerks', true)",
                "insert into pm_user_setting (id, user_name, setting, setting_value) values (1, 'jan', 'DEFAULT_VIEW', 'dashboard'),"
                        + " (2, 'ola', 'DEFAULT_VIEW', 'reports'), (3, 'kasia', 'DEFAULT_VIEW', 'task')");
        // Sign-in comes after the inserts so the SQL users already exist.
        admin = server.signIn("admin", "Admin-1");
        jan = server.signIn("jan", "User-1");
        ola = server.signIn("ola", "User-1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void landsEachUserWhereTheirSettingSays() throws Exception {
        assertThat(jan.get("/").headers().firstValue("Location")).hasValue("/UserDashboard.do");
        assertThat(ola.get("/default.do").headers().firstValue("Location")).hasValue("/Reports.do");
        // kasia and guest are signed in on the spot because only this test uses them.
        assertThat(server.signIn("kasia", "User-1").get("/ShowUserDefaultView.do").headers().firstValue("Location"))
                .hasValue("/ShowWorkListAction.do?refreshActivities=true&activityState=open");
        // guest has no setting of its own yet is sent to the dashboard page, the same place as
        // jan's 'dashboard' setting.
        assertThat(server.signIn("guest", "User-1").get("/").headers().firstValue("Location")).hasValue("/UserDashboard.do");
        // admin has no setting either, but gets a page body instead of a redirect.
        assertThat(admin.get("/").body()).contains("<title>My tasks</title>");
    }

    @Test
    void findsTheDashboardsThatUsersMadeAndShare() throws Exception {
        // ola sees the default system dashboard, Jan desk through the user share and Team board
        // through the clerks share, but not Managers.
        assertThat(ola.get("/api/dashboards/query?type=all").body()).contains("\"name\":\"Company\"", "\"name\":\"Jan desk\"",
                "\"name\":\"Team board\"").doesNotContain("Managers");
        // total counts every match while limit=2 only cuts the returned items, so the page holds
        // Managers but not Team board.
        assertThat(admin.get("/api/dashboards/query?type=all&limit=2").body()).startsWith("{\"total\":3,")
                .contains("\"name\":\"Managers\"").doesNotContain("Team board");
        assertThat(jan.get("/api/dashboards/query?type=created").body()).contains("Jan desk").doesNotContain("Team board");
        // The upper-case query still finds Jan desk, so the name match ignores case.
        assertThat(ola.get("/api/dashboards/query?type=shared&query=DESK").body()).startsWith("{\"total\":1,").contains("Jan desk");
        // Asked for group clerks, admin gets what clerks see: the shared Team board and Company,
        // with Managers hidden by the clerks right.
        assertThat(admin.get("/api/dashboards/query?type=all&group=clerks").body()).contains("Team board", "Company")
                .doesNotContain("Managers");
        // A plain user asking for another user's view gets 401, and an unknown group gets 404 on
        // the next line.
        assertThat(jan.get("/api/dashboards/query?type=all&user=ola").statusCode()).isEqualTo(401);
        assertThat(admin.get("/api/dashboards/query?type=all&group=nobody").statusCode()).isEqualTo(404);
    }

    @Test
    void savesGadgetPropertiesThatTheirDefinitionsAllow() throws Exception {
        assertThat(jan.get("/api/gadgets/definitions").body()).contains("\"key\":\"chart\"", "{\"key\":\"tasks\",\"name\":\"My tasks\"");
        String own = "/api/dashboard/3/gadgets/12/properties";
        // title has no seeded row, so the gadget definition, not the stored properties, decides
        // which names may be saved.
        assertThat(post(jan, own, "rows=20&title=Mine")).isEqualTo("{\"plugin\":\"example\",\"errors\":{},\"success\":true}");
        // Each bad field gets its own message keyed by the property name.
        assertThat(post(jan, own, "rows=many&color=red")).contains("\"color\":\"The gadget has no property color.\"",
                "\"rows\":\"The value \\\"many\\\" is not a NUMBER.\"");
        assertThat(post(jan, own, "rows=80")).contains("\"rows\":\"at most 50\"");
        // ola can see dashboard 3 through its share but may not change its gadget. This is sent
        // without post so the status code can be read.
        assertThat(ola.post(own, FORM, "rows=7", "X-CSRF-TOKEN", ola.csrfToken()).statusCode()).isEqualTo(403);
        // Only the first post is stored, so the rejected posts, including rows=80, wrote nothing.
        assertThat(server.query("select property_name || '=' || property_value from pm_gadget_property where gadget_id = 12"))
                .containsExactlyInAnyOrder("rows=20", "title=Mine");

        // With system=true the values go to a per-user table, and gadget 11's own rows property
        // stays as it was.
        String system = "/api/dashboard/1/gadgets/11/properties?system=true";
        post(jan, system, "rows=30");
        post(ola, system, "rows=25");
        assertThat(server.query("select userName || '=' || propertyValue from pm_system_gadget_user_property"))
                .containsExactlyInAnyOrder("jan=30", "ola=25");
        // Gadget 11 belongs to dashboard 1, so naming it under dashboard 2 gives 404.
        assertThat(ola.post("/api/dashboard/2/gadgets/11/properties?system=true", FORM, "rows=1", "X-CSRF-TOKEN", ola.csrfToken())
                .statusCode()).isEqualTo(404);
    }

    @Test
    void auditsLoadedDashboardsAndGadgetsAndShowsAGadget() throws Exception {
        // The plus of the time-zone offset is sent as %2B because a raw plus decodes to a space in
        // form data.
        String started = "&started=2026-12-17T10:00:00.000%2B0000";
        post(jan, "/api/dashboard/audit", "dashboardId=3" + started);
        post(ola, "/api/gadget/audit", "gadgetId=11&system=true" + started);
        // The audit resolves the dashboard name from id 3 and records the user who posted.
        assertThat(server.query("select a.username || ':' || p.param_value from pm_audit a join pm_audit_param p on p.audit_id = a.id"
                + " where a.type = 'AUDIT_DASHBOARD_LOADED' and p.name = 'dashboard.audit.dashboardname'")).containsExactly("jan:Jan desk");
        // The gadget audit is stored closed and carries both the gadget's name and its dashboard's
        // name.
        assertThat(server.query("select p.param_value from pm_audit a join pm_audit_param p on p.audit_id = a.id"
                + " where a.type = 'AUDIT_GADGET_LOADING' and a.stopped is not null")).contains("Company tasks", "Company");

        // The gadget's JSON is embedded with its quotes escaped as &#034;.
        assertThat(ola.get("/ShowGadget.do?gadget=11&system=true&url=/gadgets/tasks").body()).contains("<h1>Company tasks</h1>",
                "data-url=\"/gadgets/tasks\"", "&#034;definitionKey&#034;:&#034;tasks&#034;");
        assertThat(jan.get("/ShowGadget.do?gadget=12").body()).contains("<h1>Jan tasks</h1>");
    }

    /**
     * Reads a fresh CSRF token from the session on each call and returns only the body, dropping
     * the status code.
     */
    private static String post(LaunchedServer.Browser user, String path, String form) throws Exception {
        return user.post(path, FORM, form, "X-CSRF-TOKEN", user.csrfToken()).body();
    }
}
