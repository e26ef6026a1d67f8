/*
 * Starts one server over a temporary directory, seeds users, a group and rights with SQL, and runs
 * ordered scenarios through LaunchedServer.Browser clients. The order matters because every method
 * shares the server and its database: audit rows and removed rights from earlier steps are visible
 * later, and the last method restarts the server in maintenance mode. Each Browser keeps its own
 * session, and server.signIn hands back one that is already signed in.
 */
package com.valdador.pwfl.web;

import static com.valdador.pwfl.webapp.LaunchedServer.basic;
import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Signing in and out, the API's Basic authentication, CSRF protection, security headers,
 * anonymous users, removing rights and maintenance mode, on a started server whose database this
 * test shares.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInIT {

    /**
     * Content type for posts shaped like a submitted HTML form.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Started once before all tests and closed after the last one, so every test sees the same
     * server state.
     */
    private static LaunchedServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-sign-in"));
        // Passwords are stored as BCrypt hashes, so the plain texts used to sign in later are
        // encoded here first.
        String jan = new BCryptPasswordEncoder().encode("User-1");
        String guest = new BCryptPasswordEncoder().encode("Guest-1");
        // The seed adds one regular user and one anonymous user. The group gets one partial
        // document-class right and two system rights, which test 6 removes in two steps.
        server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values"
                        + " (1001, 'jan', '" + jan + "', true, false, false), (1002, 'guest', '" + guest + "', true, true, false)",
                "insert into pm_group (id, name) values (1001, 'clerks')",
                "insert into pm_user_groups (user_id, group_id) values (1001, 1001)",
                "insert into pm_right (id, right_level, owner_name, owner_group) values"
                        + " (1001, 'system.archive.docclasses.12', 'clerks', true),"
                        + " (1002, 'system.workflow.processes.view', 'clerks', true),"
                        + " (1003, 'hidesystemdashboard', 'clerks', true)");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void signsInWithAPasswordAndOut() throws Exception {
        LaunchedServer.Browser browser = server.new Browser();
        HttpResponse<String> loginPage = browser.get("/Login.do?redirectUrl=/WelcomePage.do");
        assertThat(loginPage.body()).contains("action=\"/api/authentication/login\"", "value=\"/WelcomePage.do\"", "src=\"/wro/login.js\"");
        // The token is cut from the login form's hidden _csrf field. The (?s) flag lets .* span
        // newlines, so the whole page reduces to the captured value.
        String csrf = loginPage.body().replaceAll("(?s).*name=\"_csrf\" value=\"([^\"]+)\".*", "$1");

        HttpResponse<String> wrong = browser.post("/api/authentication/login", FORM,
                "username=admin&password=wrong&_csrf=" + csrf);
        // A failed login redirects back to the login page with the message URL-encoded, with
        // spaces written as +.
        assertThat(wrong.headers().firstValue("Location")).hasValue("/Login.do?message=Wrong+user+name+or+password.");
        assertThat(browser.get("/Login.do?message=Wrong+user+name+or+password.").body())
                .contains("<p class=\"message\">Wrong user name or password.</p>");

        HttpResponse<String> right = browser.post("/api/authentication/login", FORM,
                "username=admin&password=Admin-1&redirectUrl=/WelcomePage.do&_csrf=" + csrf);
        assertThat(right.headers().firstValue("Location")).hasValue("/WelcomePage.do");
        // Once signed in, the login page redirects straight to its redirectUrl instead of showing
        // the form.
        assertThat(browser.get("/Login.do?redirectUrl=/ServerManagement.do").headers().firstValue("Location"))
                .hasValue("/ServerManagement.do");

        HttpResponse<String> logout = browser.get("/Logout.do");
        // After logout, the login page answers 200 with its form instead of redirecting.
        assertThat(logout.headers().firstValue("Location")).hasValue("/Login.do?autoLogin=false");
        assertThat(browser.get("/Login.do").statusCode()).isEqualTo(200);
    }

    @Test
    @Order(2)
    void protectsStateChangingRequestsWithTheSessionsCsrfToken() throws Exception {
        LaunchedServer.Browser browser = server.new Browser();
        // A fresh browser has a session but sends no token, so the POST is refused with 403 until
        // the token from csrfToken goes in X-CSRF-TOKEN.
        assertThat(browser.post("/api/init/database/embedded", FORM, "").statusCode()).isEqualTo(403);
        assertThat(browser.post("/api/init/database/embedded", FORM, "", "X-CSRF-TOKEN", browser.csrfToken()).statusCode())
                .isEqualTo(200);
    }

    @Test
    @Order(3)
    void authenticatesApiCallsWithBasicCredentials() throws Exception {
        LaunchedServer.Browser client = server.new Browser();
        // Basic credentials let an API call through with no session or CSRF token. A wrong
        // password gives 401, a valid non-admin user gets 403, and no credentials also get 403.
        HttpResponse<String> admin = client.get("/api/restarts", basic("admin", "Admin-1"));
        assertThat(admin.body()).isEqualTo("{\"available\":true}");
        assertThat(client.get("/api/restarts", basic("admin", "wrong")).statusCode()).isEqualTo(401);
        assertThat(client.get("/api/restarts", basic("jan", "User-1")).statusCode()).isEqualTo(403);
        assertThat(client.get("/api/restarts").statusCode()).isEqualTo(403);
        // A user name with a slash is read as domain/user, so an unknown domain prefix gives 400
        // with a message naming that domain.
        HttpResponse<String> unknownDomain = client.get("/api/restarts", basic("nowhere/admin", "Admin-1"));
        assertThat(unknownDomain.statusCode()).isEqualTo(400);
        assertThat(unknownDomain.body()).isEqualTo("Domain nowhere does not exist");

        LaunchedServer.Browser signedIn = server.signIn("jan", "User-1");
        // While the same user holds a signed-in session, Basic authentication as that user is
        // expected to give 409. That session is logged out right after.
        assertThat(client.get("/api/restarts", basic("jan", "User-1")).statusCode()).isEqualTo(409);
        signedIn.get("/Logout.do");

        // The version endpoint answers without credentials, while the licence endpoint gives 406.
        assertThat(client.get("/api/mobile/version").body()).isEqualTo("{\"version\":4}");
        assertThat(client.get("/api/mobile/license").statusCode()).isEqualTo(406);
        // Rows are ordered by id and startsWith checks only the first three. The wrong-password
        // call is audited as FALSE, while the non-admin call that got 403 still counts as a
        // successful authentication.
        assertThat(server.query("select type, username, success from pm_audit where type = 'AUDIT_BASIC_AUTH' order by id"))
                .startsWith("AUDIT_BASIC_AUTH admin TRUE", "AUDIT_BASIC_AUTH admin FALSE", "AUDIT_BASIC_AUTH jan TRUE");
    }

    @Test
    @Order(4)
    void setsTheSecurityHeaders() throws Exception {
        // The headers are checked on a public page, so no sign-in is needed.
        HttpResponse<String> page = server.new Browser().get("/Login.do");
        assertThat(page.headers().firstValue("X-Frame-Options")).hasValue("SAMEORIGIN");
        assertThat(page.headers().firstValue("X-Content-Type-Options")).hasValue("nosniff");
    }

    @Test
    @Order(5)
    void keepsAnonymousUsersToTheirWhitelist() throws Exception {
        // The anonymous user can sign in but gets 400 and 'Access Denied ' (with its trailing
        // space) outside its whitelist. The mobile version endpoint and logout stay reachable.
        LaunchedServer.Browser guest = server.signIn("guest", "Guest-1");
        HttpResponse<String> denied = guest.get("/WelcomePage.do");
        assertThat(denied.statusCode()).isEqualTo(400);
        assertThat(denied.body()).isEqualTo("Access Denied ");
        assertThat(guest.get("/api/activities/advanced/my/list").statusCode()).isEqualTo(400);
        assertThat(guest.get("/api/mobile/version").statusCode()).isEqualTo(200);
        assertThat(guest.get("/Logout.do").statusCode()).isEqualTo(302);
    }

    @Test
    @Order(6)
    void removesAGroupsSystemRightsButItsPartialOnes() throws Exception {
        LaunchedServer.Browser jan = server.signIn("jan", "User-1");
        // A user without admin rights is redirected to the login page and nothing is removed.
        assertThat(jan.get("/DeleteFlatSystemProtection.do?userId=clerks&isGroup=true").headers().firstValue("Location"))
                .hasValue("/Login.do");

        LaunchedServer.Browser admin = server.signIn("admin", "Admin-1");
        HttpResponse<String> page = admin.get("/DeleteFlatSystemProtection.do?userId=clerks&isGroup=true");
        // Without deletePartialRights, the two system rights go and only the document-class right
        // remains, which the page lists.
        assertThat(page.body()).contains("The rights have been removed.", "<td>system.archive.docclasses.12</td>");
        assertThat(server.query("select right_level from pm_right where owner_name = 'clerks'"))
                .containsExactly("system.archive.docclasses.12");

        // The same call with deletePartialRights=true removes the remaining partial right.
        admin.get("/DeleteFlatSystemProtection.do?userId=clerks&isGroup=true&deletePartialRights=true");
        assertThat(server.query("select right_level from pm_right where owner_name = 'clerks'")).isEmpty();
        admin.get("/Logout.do");
    }

    @Test
    @Order(7)
    void letsOnlyAdministratorsSignInAndWorkUnderMaintenanceAfterARestart() throws Exception {
        // The setting is appended to the server's settings file, so it takes effect only after the
        // restart below. The leading newline keeps it from joining a last line that has no line
        // break.
        Files.writeString(server.data().resolve("data/settings.properties"), "\nMAINTENANCE_MODE=ENABLED_HARD\n",
                StandardOpenOption.APPEND);
        LaunchedServer.Browser client = server.new Browser();
        // 202 means the restart was accepted. The pause gives the old instance time to stop before
        // awaitStarted polls the login page.
        assertThat(client.post("/api/restarts", FORM, "", basic("admin", "Admin-1")).statusCode()).isEqualTo(202);
        Thread.sleep(1000);
        assertThat(server.awaitStarted(client, "/Login.do").statusCode()).isEqualTo(200);
        assertThat(client.get("/wro/login.js").statusCode()).isEqualTo(200);

        HttpResponse<String> page = client.get("/WelcomePage.do");
        // Under hard maintenance, pages answer 503 with an HTML notice, and a client asking for
        // JSON gets the notice as a JSON status.
        assertThat(page.statusCode()).isEqualTo(503);
        assertThat(page.body()).contains("The system is under maintenance.");
        HttpResponse<String> json = client.get("/api/mobile/version", "Accept", "application/json");
        assertThat(json.statusCode()).isEqualTo(503);
        assertThat(json.body()).isEqualTo("{\"status\":\"The system is under maintenance. Please try again later.\"}");
        // Basic authentication by a non-admin is refused with 503, while the administrator passes
        // with 200.
        assertThat(client.get("/api/restarts", basic("jan", "User-1")).statusCode()).isEqualTo(503);
        assertThat(client.get("/api/restarts", basic("admin", "Admin-1")).statusCode()).isEqualTo(200);
        // Exactly one self-restart is audited, the one triggered by the restart call above.
        assertThat(server.query("select type from pm_audit where type = 'AUDIT_SELF_RESTART'")).hasSize(1);

        assertThat(signInByForm("admin", "Admin-1").get("/WelcomePage.do").statusCode()).isEqualTo(200);
        LaunchedServer.Browser jan = signInByForm("jan", "User-1");
        // The non-admin's form sign-in still redirects to the welcome page, but loading that page
        // gives 503.
        assertThat(jan.get("/WelcomePage.do").statusCode()).isEqualTo(503);
        // signed out: the login page shows its form instead of going on
        assertThat(jan.get("/Login.do?redirectUrl=/WelcomePage.do").statusCode()).isEqualTo(200);
    }

    /**
     * Each call opens a new Browser, reads a fresh token from the login form, posts the
     * credentials and asserts the redirect to the welcome page. It returns the signed-in browser.
     */
    private static LaunchedServer.Browser signInByForm(String user, String password) throws Exception {
        LaunchedServer.Browser browser = server.new Browser();
        String csrf = browser.get("/Login.do").body().replaceAll("(?s).*name=\"_csrf\" value=\"([^\"]+)\".*", "$1");
        assertThat(browser.post("/api/authentication/login", FORM, "username=" + user + "&password=" + password
                + "&redirectUrl=/WelcomePage.do&_csrf=" + csrf).headers().firstValue("Location")).hasValue("/WelcomePage.do");
        return browser;
    }
}
