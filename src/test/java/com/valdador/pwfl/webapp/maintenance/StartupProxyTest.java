/*
 * Tests the proxy that StartupProxy attaches to a servlet context, using a real embedded Tomcat on
 * a free port. Every path of the context is mapped to a servlet that answers "application". Until
 * PlusWorkflow is marked as configured, a GET gets a 503 HTML starting page with a weak ETag and a
 * POST gets an empty 503. Files under style are still served from the document root, and a missing
 * one gives 404. Once the flag is set, requests reach the servlet. The configured flag is global
 * state, so it is reset after each test.
 */
package com.valdador.pwfl.webapp.maintenance;

import static org.assertj.core.api.Assertions.assertThat;

import com.talrarex.util.PlusWorkflow;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupProxyTest {

    /**
     * A static TempDir shared by the whole class. It serves as the context's document root and,
     * under tomcat/, as Tomcat's base directory.
     */
    @TempDir
    static Path docBase;

    private static Tomcat tomcat;
    /**
     * One client is reused for every request. It is built once for the class.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void startTomcat() throws Exception {
        // Created before the start so the proxy has a real static file to serve.
        Files.createDirectories(docBase.resolve("style"));
        Files.writeString(docBase.resolve("style/site.css"), "body {}");
        tomcat = new Tomcat();
        tomcat.setBaseDir(docBase.resolve("tomcat").toString());
        // Port 0 lets the system pick a free port. uri() later reads the port that was actually
        // bound.
        tomcat.setPort(0);
        // Embedded Tomcat creates its default connector only when getConnector is called. Without
        // this call, the server would listen on no port.
        tomcat.getConnector();
        Context context = tomcat.addContext("", docBase.toString());
        // Answers any method and path with "application", so a body that differs from it shows
        // that the proxy answered instead.
        Tomcat.addServlet(context, "application", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().write("application");
            }
        });
        context.addServletMappingDecoded("/", "application");
        // The initializer runs at context start, so the proxy is attached before any request. Null
        // means no classes are requested for it.
        context.addServletContainerInitializer((classes, servletContext) -> StartupProxy.attach(servletContext), null);
        tomcat.start();
    }

    @AfterAll
    static void stopTomcat() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @AfterEach
    void reset() {
        // Clears the global flag so the next test starts again with an unconfigured system.
        PlusWorkflow.setSystemConfigured(false);
    }

    @Test
    void answersWithTheStartingPageUntilTheSystemIsConfigured() throws Exception {
        // English is requested so the page text matches the English heading asserted below.
        HttpResponse<String> page = send(HttpRequest.newBuilder(uri("/WelcomePage.do")).header("Accept-Language", "en"));
        assertThat(page.statusCode()).isEqualTo(503);
        assertThat(page.headers().firstValue("Content-Type")).hasValue("text/html;charset=UTF-8");
        // A weak ETag in quotes with 32 lowercase hex digits, for example
        // W/"0123456789abcdef0123456789abcdef".
        assertThat(page.headers().firstValue("ETag")).hasValueSatisfying(etag -> assertThat(etag).matches("W/\"[0-9a-f]{32}\""));
        assertThat(page.body()).contains("<h1>The system is starting. Please wait a moment.</h1>");

        // Only the GET gets a page. The POST gets the same 503 status with an empty body.
        HttpResponse<String> post = send(HttpRequest.newBuilder(uri("/WelcomePage.do")).POST(HttpRequest.BodyPublishers.noBody()));
        assertThat(post.statusCode()).isEqualTo(503);
        assertThat(post.body()).isEmpty();

        HttpResponse<String> style = send(HttpRequest.newBuilder(uri("/style/site.css")));
        assertThat(style.statusCode()).isEqualTo(200);
        assertThat(style.body()).isEqualTo("body {}");
        assertThat(send(HttpRequest.newBuilder(uri("/style/missing.css"))).statusCode()).isEqualTo(404);

        // Once the flag is set, the same path passes through to the servlet.
        PlusWorkflow.setSystemConfigured(true);
        HttpResponse<String> application = send(HttpRequest.newBuilder(uri("/WelcomePage.do")));
        assertThat(application.statusCode()).isEqualTo(200);
        assertThat(application.body()).isEqualTo("application");
    }

    private static URI uri(String path) {
        // The port is read on each call, after the start, from the connector's bound port.
        return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
