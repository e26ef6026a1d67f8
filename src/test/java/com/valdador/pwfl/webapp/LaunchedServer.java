package com.valdador.pwfl.webapp;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The packaged application, started by the launcher as the README starts it, on its own port.
 */
public class LaunchedServer implements AutoCloseable {

    private static final String FORM = "application/x-www-form-urlencoded";

    private final Path data;
    private final int port;
    private final Process process;
    private String database;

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

    /**
     * A started server of the packaged application on a database that the test shares, with the
     * administrator "admin" (password "Admin-1") and the database setup done.
     */
    public static LaunchedServer withSharedDatabase(Path data) throws Exception {
        return withSharedDatabase(data, Path.of("target/pwfl"));
    }

    public static LaunchedServer withSharedDatabase(Path data, Path webapp) throws Exception {
        String database = "jdbc:h2:file:" + data.resolve("db/pwfl") + ";AUTO_SERVER=TRUE";
        Files.createDirectories(data.resolve("data"));
        Files.writeString(data.resolve("data/settings.properties"), String.join("\n",
                "admin.password=Admin-1", "embedded_db_setup_completed=true",
                "database.url=" + database.replace(":", "\\:"), "database.user=sa", "database.password="));
        LaunchedServer server = new LaunchedServer(data, webapp);
        server.database = database;
        server.awaitStarted(server.new Browser(), "/Login.do");
        return server;
    }

    public int port() {
        return port;
    }

    public Path data() {
        return data;
    }

    public void sql(String... statements) throws SQLException {
        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The application closes the shared database whenever it holds no connection, and the next one
     * to open it serves it; a connection made at that moment is refused once, and made again.
     */
    private Connection connect() throws SQLException {
        try {
            return DriverManager.getConnection(database, "sa", "");
        } catch (SQLException refused) {
            return DriverManager.getConnection(database, "sa", "");
        }
    }

    /**
     * The rows of a query, each as its columns joined by spaces.
     */
    public List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect();
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    columns.add(result.getString(i));
                }
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }

    /**
     * A browser signed in through the login form's target.
     */
    public Browser signIn(String user, String password) throws Exception {
        Browser browser = new Browser();
        HttpResponse<String> signedIn = browser.post("/api/authentication/login", FORM,
                "username=" + user + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
                        + "&redirectUrl=/Login.do", "X-CSRF-TOKEN", browser.csrfToken());
        assertThat(signedIn.headers().firstValue("Location")).hasValue("/Login.do");
        return browser;
    }

    public static String[] basic(String user, String password) {
        return new String[]{"Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))};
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

        public HttpResponse<String> delete(String path, String... headers) throws Exception {
            return send(request(path, headers).DELETE());
        }

        /**
         * A request with a binary body, or none, whose answer is kept as bytes.
         */
        public HttpResponse<byte[]> bytes(String method, String path, String contentType, byte[] body, String... headers)
                throws Exception {
            HttpRequest.Builder request = request(path, headers).method(method, body == null
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            return client.send((contentType == null ? request : request.header("Content-Type", contentType)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        }

        /**
         * A request of this session with its CSRF token and a JSON body, or none.
         */
        public HttpResponse<String> json(String method, String path, String body) throws Exception {
            HttpRequest.Builder request = request(path, "X-CSRF-TOKEN", csrfToken()).method(method, body == null
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            return send(body == null ? request : request.header("Content-Type", "application/json"));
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
