package com.valdador.pwfl.webapp;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The packaged application, started by the launcher as the README starts it, on its own port.
 */
public class LaunchedServer implements AutoCloseable {

    private final Path data;
    private final int port;
    private final Process process;

    /**
     * @param data   the folder for the data folder ("data"), Tomcat's files and the log
     * @param webapp the exploded web application
     */
    public LaunchedServer(Path data, Path webapp) throws IOException {
        this.data = data;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dport=" + port, "-Dpwfl.data=" + data.resolve("data"), "-Dwebapp=" + webapp,
                "-Dtomcat.base=" + data.resolve("tomcat"),
                "-cp", "target/launcher/lib/*" + File.pathSeparator + "target/launcher/classes",
                "com.valdador.pwfl.launcher.Launcher")
                .redirectErrorStream(true)
                .redirectOutput(data.resolve("server.log").toFile())
                .start();
    }

    public int port() {
        return port;
    }

    /**
     * Waits until the system has started; every answer before is the "starting" page.
     */
    public HttpResponse<String> awaitStarted(Browser browser, String path) throws Exception {
        long deadline = System.nanoTime() + Duration.ofMinutes(2).toNanos();
        while (System.nanoTime() < deadline) {
            try {
                HttpResponse<String> response = browser.get(path);
                if (response.statusCode() != 503 || !response.body().contains("The system is starting.")) {
                    return response;
                }
            } catch (IOException notListeningYet) {
                // the server has not opened its port
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The server did not start: see " + data.resolve("server.log"));
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * A client with its own cookies, which does not follow redirects.
     */
    public class Browser {

        private final HttpClient client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        public HttpResponse<String> get(String path, String... headers) throws Exception {
            return send(request(path, headers).GET());
        }

        public HttpResponse<String> post(String path, String contentType, String body, String... headers) throws Exception {
            return send(request(path, headers).header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        /**
         * The session's CSRF token, for the X-CSRF-TOKEN header.
         */
        public String csrfToken() throws Exception {
            HttpResponse<String> token = get("/api/csrf/token");
            assertThat(token.statusCode()).isEqualTo(200);
            return token.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        }

        private HttpRequest.Builder request(String path, String... headers) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
            return headers.length > 0 ? request.headers(headers) : request;
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /**
     * A copy of the packaged web application, for an installation's own files.
     */
    public static Path copyWebapp(Path target) throws IOException {
        Path source = Path.of("target/pwfl");
        try (var files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
        return target;
    }
}
