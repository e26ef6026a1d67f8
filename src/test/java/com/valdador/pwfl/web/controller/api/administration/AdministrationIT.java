/*
 * Starts a server over a temporary directory, seeds a group, a non-admin user and two
 * authentication entries, then signs in the administrator once. That browser and its CSRF token
 * are kept for every test. The system-message and onedrive tests call the JSON API with the token
 * in X-CSRF-TOKEN and check both the responses and the database rows, audit parameters included.
 * The tests share this state without a fixed order, so each one works on records of its own.
 */
package com.valdador.pwfl.web.controller.api.administration;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The system configuration page, system messages and OneDrive applications on a started server.
 */
class AdministrationIT {

    private static final String JSON = "application/json";
    private static final String MESSAGES = "/api/systemMessage";
    private static final String ONEDRIVE = "/api/applicationManagement/onedrive";

    private static LaunchedServer server;
    private static LaunchedServer.Browser admin;
    /**
     * Read once after sign-in and sent with every state-changing call of the shared admin session.
     */
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-administration"));
        // Group 3001 is the one the first HTML message targets, and the entries office and lab are
        // the authentication ids the onedrive test refers to.
        server.sql("insert into pm_group (id, name) values (3001, 'clerks')",
                "insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (3001, 'jan', '"
                        + new BCryptPasswordEncoder().encode("User-1") + "', true, false, false)",
                "insert into pm_graph_authentication (id, name, clientId, tenantId) values"
                        + " ('office', 'Office', 'client-1', 'tenant-1'), ('lab', 'Lab', 'client-2', 'tenant-2')");
        admin = server.signIn("admin", "Admin-1");
        csrf = admin.csrfToken();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void showsTheSystemConfigurationTabs() throws Exception {
        // The page is expected to list the ldap and system messages tabs but no server tab.
        assertThat(admin.get("/SystemConfig.do").body()).contains("<li id=\"ldap\">", "<li id=\"systemmessages\">")
                .doesNotContain("<li id=\"server\">");
    }

    @Test
    void keepsSanitizedSystemMessagesAndTheirReadMarks() throws Exception {
        // The HTML message is stored with its script element stripped, while the bold tag is kept.
        assertThat(post(MESSAGES, "{\"message\":\"Friday <b>off</b><script>alert(1)</script>\",\"messageType\":\"HTML\","
                + "\"enabled\":true,\"groups\":[3001]}").statusCode()).isEqualTo(200);
        post(MESSAGES, "{\"message\":\"Plain <text>\",\"messageType\":\"TEXT\",\"afterLogin\":true}");
        // A blank text is refused with 206 and a JSON body whose success is false.
        HttpResponse<String> empty = post(MESSAGES, "{\"message\":\" \",\"messageType\":\"TEXT\"}");
        assertThat(empty.statusCode()).isEqualTo(206);
        assertThat(empty.body()).isEqualTo("{\"success\":false,\"message\":\"A system message needs a text.\"}");

        // Sorting by id in descending order with limit 1 returns only the later TEXT message,
        // HTML-escaped, while total still counts both messages.
        String list = admin.get(MESSAGES + "?orderBy=id&orderDirection=DESC&limit=1").body();
        assertThat(list).startsWith("{\"total\":2,\"data\":[{\"id\":").contains("\"message\":\"Plain &lt;text&gt;\"")
                .doesNotContain("Friday");
        // A sort column outside the allowed ones gives 400.
        assertThat(admin.get(MESSAGES + "?orderBy=password").statusCode()).isEqualTo(400);
        String first = server.query("select id from pm_system_message where messageType = 'HTML'").get(0);
        assertThat(admin.get(MESSAGES).body()).contains("\"message\":\"Friday <b>off</b>\"", "\"groups\":[3001]");

        // The update replaces the text and type and disables the message. The audit checked below
        // records the old and new text joined by ' > '.
        HttpResponse<byte[]> updated = admin.bytes("PATCH", MESSAGES + "/update/" + first, JSON,
                "{\"message\":\"Saturday\",\"messageType\":\"TEXT\",\"enabled\":false}".getBytes(), "X-CSRF-TOKEN", csrf);
        assertThat(new String(updated.body())).contains("\"message\":\"Saturday\"");
        // Only the enabled flag is set here, by a query parameter, with no body.
        admin.bytes("PATCH", MESSAGES + "/" + first + "?enabled=true", null, null, "X-CSRF-TOKEN", csrf);
        // The message is marked read twice, yet only one read row for admin is expected, so
        // repeated marks add no duplicates.
        admin.post(MESSAGES + "/" + first + "/read", JSON, "", "X-CSRF-TOKEN", csrf);
        admin.post(MESSAGES + "/" + first + "/read", JSON, "", "X-CSRF-TOKEN", csrf);
        assertThat(server.query("select userName from pm_system_message_read")).containsExactly("admin");
        assertThat(server.query("select p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_UPDATE_SYSTEM_MESSAGE' and p.name = 'SYSTEM_MESSAGE'")).containsExactly("Friday <b>off</b> > Saturday");
        // The sanitize endpoint drops the img element with its handler and returns only the
        // allowed markup.
        assertThat(admin.post(MESSAGES + "/sanitize?messageType=HTML", "text/plain", "<i>hi</i><img src=x onerror=alert(1)>",
                "X-CSRF-TOKEN", csrf).body()).isEqualTo("<i>hi</i>");

        assertThat(admin.delete(MESSAGES + "/" + first, "X-CSRF-TOKEN", csrf).statusCode()).isEqualTo(200);
        // A second delete of the same id gives 404.
        assertThat(admin.delete(MESSAGES + "/" + first, "X-CSRF-TOKEN", csrf).statusCode()).isEqualTo(404);
        // A signed-in non-admin is refused the message list with 403.
        assertThat(server.signIn("jan", "User-1").get(MESSAGES).statusCode()).isEqualTo(403);
    }

    @Test
    void keepsOneDriveApplicationsWithTheirCredentials() throws Exception {
        // Creating an application echoes the saved record as JSON, with its fields in the order
        // they were sent.
        assertThat(post(ONEDRIVE, "{\"id\":\"docs\",\"name\":\"Documents\",\"defaultConfiguration\":true,"
                + "\"authenticationId\":\"office\",\"directoryName\":\"/Documents\"}").body())
                .isEqualTo("{\"id\":\"docs\",\"name\":\"Documents\",\"defaultConfiguration\":true,"
                        + "\"authenticationId\":\"office\",\"directoryName\":\"/Documents\"}");
        post(ONEDRIVE, "{\"id\":\"archive\",\"name\":\"Archive\",\"authenticationId\":\"lab\",\"directoryName\":\"/Archive\"}");
        // A request without a name is refused with 400, and an unknown authentication id gives a
        // message naming that id.
        HttpResponse<String> missing = post(ONEDRIVE, "{\"id\":\"x\",\"authenticationId\":\"office\",\"directoryName\":\"/x\"}");
        assertThat(missing.statusCode()).isEqualTo(400);
        assertThat(missing.body()).contains("needs an id, a name and a directory");
        assertThat(post(ONEDRIVE, "{\"id\":\"y\",\"name\":\"Y\",\"authenticationId\":\"none\",\"directoryName\":\"/y\"}")
                .body()).contains("There are no Microsoft Graph API credentials none.");

        // The list is expected to start with archive, ahead of docs.
        assertThat(admin.get(ONEDRIVE).body()).startsWith("[{\"id\":\"archive\"").contains("{\"id\":\"docs\"");
        assertThat(admin.bytes("PUT", ONEDRIVE + "/docs", JSON, ("{\"name\":\"Documents\",\"authenticationId\":\"lab\","
                + "\"directoryName\":\"/Docs\"}").getBytes(), "X-CSRF-TOKEN", csrf).statusCode()).isEqualTo(200);
        assertThat(admin.get(ONEDRIVE + "/docs").body()).contains("\"authenticationId\":\"lab\",\"directoryName\":\"/Docs\"");
        // The directory change is audited as the old and new values joined by ';', unlike the ' >
        // ' used for messages.
        assertThat(server.query("select p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_UPDATE_ONE_DRIVE_APPLICATION' and p.name = 'directoryName'")).containsExactly("/Documents;/Docs");

        admin.delete(ONEDRIVE + "/archive", "X-CSRF-TOKEN", csrf);
        // After deletion, reading the id gives 400 rather than 404.
        assertThat(admin.get(ONEDRIVE + "/archive").statusCode()).isEqualTo(400);
    }

    /**
     * Posts JSON using the shared admin session and its CSRF token.
     */
    private static HttpResponse<String> post(String path, String json) throws Exception {
        return admin.post(path, JSON, json, "X-CSRF-TOKEN", csrf);
    }
}
