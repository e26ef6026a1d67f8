package com.valdador.pwfl.webapp;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The packaged application, started by the launcher as the README starts it, on a new data folder.
 * The installation adds its own Struts actions.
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

    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static Path data;
    private static Process server;
    private static int port;

    @BeforeAll
    static void startServer() throws IOException {
        data = Files.createTempDirectory("pwfl-start");
        Path webapp = data.resolve("webapp");
        copy(Path.of("target/pwfl"), webapp);
        Files.writeString(webapp.resolve("WEB-INF/struts-config-extra.xml"), EXTRA_ACTIONS);
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dport=" + port, "-Dpwfl.data=" + data.resolve("data"), "-Dwebapp=" + webapp,
                "-Dtomcat.base=" + data.resolve("tomcat"),
                "-cp", "target/launcher/lib/*" + File.pathSeparator + "target/launcher/classes",
                "com.valdador.pwfl.launcher.Launcher")
                .redirectErrorStream(true)
                .redirectOutput(data.resolve("server.log").toFile())
                .start();
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    @Test
    @Order(1)
    void answersStartingUntilTheSystemIsUpThenAsksForTheDatabase() throws Exception {
        HttpResponse<String> response = awaitStarted("/WelcomePage.do");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("<h1>Database setup</h1>");
        assertThat(get("/ExtraWelcome.do").body()).contains("<h1>Database setup</h1>");
    }

    @Test
    @Order(2)
    void refusesAStandaloneDatabaseThatCannotBeReached() throws Exception {
        HttpResponse<String> response = postJson("/api/init/database/standalone",
                "{\"url\":\"jdbc:postgresql://localhost:1/pwfl\",\"user\":\"pwfl\",\"password\":\"wrong\"}");
        assertThat(response.body()).isEqualTo("{\"success\":false,\"restarting\":false}");
        assertThat(get("/WelcomePage.do").body()).contains("<h1>Database setup</h1>");
    }

    @Test
    @Order(3)
    void restartsOnAStandaloneDatabaseThatWorks() throws Exception {
        String url = "jdbc:h2:file:" + data.resolve("standalone").resolve("pwfl");
        HttpResponse<String> response = postJson("/api/init/database/standalone",
                "{\"url\":\"" + url + "\",\"user\":\"sa\",\"password\":\"\"}");
        assertThat(response.body()).isEqualTo("{\"success\":true,\"restarting\":true}");

        HttpResponse<String> welcome = awaitStarted("/WelcomePage.do");
        assertThat(welcome.body()).contains("<h1>Welcome</h1>");
        assertThat(Files.readString(data.resolve("data/settings.properties"))).contains("database.url=jdbc\\:h2\\:file\\:");
        assertThat(data.resolve("standalone/pwfl.mv.db")).exists();
    }

    @Test
    @Order(4)
    void routesToSpringToStrutsOrBackToTheRoot() throws Exception {
        assertThat(get("/ServerManagement.do").body()).contains("<h1>Server management</h1>");

        HttpResponse<String> doubleSlash = get("//Goto.do?a=b");
        assertThat(doubleSlash.statusCode()).isEqualTo(308);
        assertThat(doubleSlash.headers().firstValue("Location")).hasValue("http://localhost:" + port + "/Goto.do?a=b");

        HttpResponse<String> unknown = get("/Unknown.do");
        assertThat(unknown.statusCode()).isEqualTo(302);
        assertThat(unknown.headers().firstValue("Location")).hasValue("/");

        assertThat(get("/ExtraWelcome.do").body()).contains("<h1>Welcome</h1>");
        // the application's own action is kept over the installation's
        assertThat(get("/DatabaseConfig.do").body()).contains("<h1>Database setup</h1>");
    }

    /**
     * Waits for the system to start; every answer before that is the "starting" page.
     */
    private static HttpResponse<String> awaitStarted(String path) throws Exception {
        long deadline = System.nanoTime() + Duration.ofMinutes(2).toNanos();
        while (System.nanoTime() < deadline) {
            try {
                HttpResponse<String> response = get(path);
                if (response.statusCode() != 503) {
                    return response;
                }
                assertThat(response.body()).contains("The system is starting.");
            } catch (IOException notListeningYet) {
                // the server has not opened its port
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The server did not start: see " + data.resolve("server.log"));
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> postJson(String path, String json) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
    }
}
