/*
 * Runs one server on a new data folder for all the tests, which run in @Order sequence and share
 * the static data folder, server and browser. No settings are written beforehand, so the system
 * starts in database setup. Test 1 waits for the start, test 2 has an unreachable database
 * refused, and test 3 switches to an H2 file database and waits for the restart. Test 4 depends on
 * that restart when it checks routing to Struts, redirects and the installation's extra actions.
 */
package com.valdador.pwfl.webapp;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A first start on a new data folder. The installation adds its own Struts actions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartIT {

    private static final String EXTRA_ACTIONS = """
            <!DOCTYPE struts-config PUBLIC "-//Apache Software Foundation//DTD Struts Configuration 1.3//EN"
                    "http://struts.apache.org/dtds/struts-config_1_3.dtd">
            <struts-config>
                <action-mappings>
                    <action path="/ExtraWelcome" forward="/pages/admin/welcomePage.jsp"/>
                    <action path="/DatabaseConfig" forward="/pages/admin/welcomePage.jsp"/>
                </action-mappings>
            </struts-config>
            """;

    private static Path data;
    private static LaunchedServer server;
    private static LaunchedServer.Browser browser;

    @BeforeAll
    static void startServer() throws Exception {
        data = Files.createTempDirectory("pwfl-start");
        Path webapp = LaunchedServer.copyWebapp(data.resolve("webapp"));
        // The extra config goes into the copied webapp's WEB-INF, so the packaged one in
        // target/pwfl is left as it is.
        Files.writeString(webapp.resolve("WEB-INF/struts-config-extra.xml"), EXTRA_ACTIONS);
        // The plain constructor writes no settings.properties, unlike withSharedDatabase, so the
        // first start has no database and shows the setup page.
        server = new LaunchedServer(data, webapp);
        // One browser keeps its cookies across the tests, so the session and CSRF token carry on
        // through the restart.
        browser = server.new Browser();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void answersStartingUntilTheSystemIsUpThenAsksForTheDatabase() throws Exception {
        // awaitStarted retries while the answer is the 503 "starting" page.
        HttpResponse<String> response = server.awaitStarted(browser, "/WelcomePage.do");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("<h1>Database setup</h1>");
        // Before a database is set up, even the installation's action answers with the setup page.
        assertThat(browser.get("/ExtraWelcome.do").body()).contains("<h1>Database setup</h1>");
    }

    @Test
    @Order(2)
    void refusesAStandaloneDatabaseThatCannotBeReached() throws Exception {
        // Port 1 on localhost has nothing listening, so the connection fails.
        HttpResponse<String> response = postStandalone(
                "{\"url\":\"jdbc:postgresql://localhost:1/pwfl\",\"user\":\"pwfl\",\"password\":\"wrong\"}");
        // A failed check reports no success and no restart, and the setup page stays.
        assertThat(response.body()).isEqualTo("{\"success\":false,\"restarting\":false}");
        assertThat(browser.get("/WelcomePage.do").body()).contains("<h1>Database setup</h1>");
    }

    @Test
    @Order(3)
    void restartsOnAStandaloneDatabaseThatWorks() throws Exception {
        String url = "jdbc:h2:file:" + data.resolve("standalone").resolve("pwfl");
        HttpResponse<String> response = postStandalone("{\"url\":\"" + url + "\",\"user\":\"sa\",\"password\":\"\"}");
        assertThat(response.body()).isEqualTo("{\"success\":true,\"restarting\":true}");

        // The restart makes the system answer "starting" again, so the test waits a second time.
        HttpResponse<String> welcome = server.awaitStarted(browser, "/WelcomePage.do");
        assertThat(welcome.body()).contains("<h1>Welcome</h1>");
        // The colons of the stored URL are escaped as the properties format needs.
        assertThat(Files.readString(data.resolve("data/settings.properties"))).contains("database.url=jdbc\\:h2\\:file\\:");
        assertThat(data.resolve("standalone/pwfl.mv.db")).exists();
    }

    @Test
    @Order(4)
    void routesToSpringToStrutsOrBackToTheRoot() throws Exception {
        assertThat(browser.get("/ServerManagement.do").body()).contains("<h1>Server management</h1>");

        HttpResponse<String> doubleSlash = browser.get("//Goto.do?a=b");
        // A doubled leading slash gets a permanent 308 redirect to the single-slash absolute URL,
        // with the query kept.
        assertThat(doubleSlash.statusCode()).isEqualTo(308);
        assertThat(doubleSlash.headers().firstValue("Location")).hasValue("http://localhost:" + server.port() + "/Goto.do?a=b");
        // Encoded characters such as %26 and %7B stay encoded in the redirect, so the split
        // between parameters does not change.
        assertThat(browser.get("//Goto.do?a=x%26y&b=%7Bc%7D").headers().firstValue("Location"))
                .hasValue("http://localhost:" + server.port() + "/Goto.do?a=x%26y&b=%7Bc%7D");

        HttpResponse<String> unknown = browser.get("/Unknown.do");
        // An action that is not mapped is redirected to the root.
        assertThat(unknown.statusCode()).isEqualTo(302);
        assertThat(unknown.headers().firstValue("Location")).hasValue("/");

        assertThat(browser.get("/ExtraWelcome.do").body()).contains("<h1>Welcome</h1>");
        // the application's own action is kept over the installation's
        assertThat(browser.get("/DatabaseConfig.do").body()).contains("<h1>Database setup</h1>");
    }

    /**
     * Each post first asks for the session's CSRF token and sends it in the X-CSRF-TOKEN header.
     */
    private static HttpResponse<String> postStandalone(String connection) throws Exception {
        return browser.post("/api/init/database/standalone", "application/json", connection,
                "X-CSRF-TOKEN", browser.csrfToken());
    }
}
