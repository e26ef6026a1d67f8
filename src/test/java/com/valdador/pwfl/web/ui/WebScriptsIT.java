/*
 * Launches the packaged application on a copied webapp that contains an example controller class.
 * A script injected through that controller shows up only in the "system" script bundle, and
 * deleting it empties the bundle again.
 */
package com.valdador.pwfl.web.ui;

import static com.valdador.pwfl.webapp.LaunchedServer.basic;
import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A script that an installation injects into a fragment, served in the fragment's script group
 * and withdrawn again.
 */
class WebScriptsIT {

    @Test
    void servesAnInjectedScriptInItsFragmentsGroupUntilItIsRemoved() throws Exception {
        Path data = Files.createTempDirectory("pwfl-scripts");
        Path webapp = LaunchedServer.copyWebapp(data.resolve("webapp"));
        String example = "com/valdador/pwfl/web/controller/ScriptInjectionExample.class";
        // The compiled example class goes into the copy's WEB-INF/classes so that the launched
        // server loads it with the application.
        Files.copy(Path.of("target/test-classes").resolve(example), webapp.resolve("WEB-INF/classes").resolve(example));
        Path script = Files.writeString(data.resolve("hello.js"), "window.greeting = 'hello';\n");

        try (LaunchedServer server = LaunchedServer.withSharedDatabase(data, webapp)) {
            LaunchedServer.Browser browser = server.new Browser();
            // Before anything is injected, the system bundle is empty.
            assertThat(browser.get("/wro/system.js").body()).isEmpty();

            // The script is named by its path on disk, the call uses basic authentication as
            // admin, and the answer is the group it was added to.
            assertThat(browser.post("/api/example/scripts?file=" + script, "text/plain", "", basic("admin", "Admin-1")).body())
                    .isEqualTo("system");
            assertThat(browser.get("/wro/system.js").body()).contains("window.greeting").contains("hello");
            // The login bundle stays empty, so the script goes only into its own fragment's group.
            assertThat(browser.get("/wro/login.js").body()).isEmpty();

            browser.delete("/api/example/scripts", basic("admin", "Admin-1"));
            assertThat(browser.get("/wro/system.js").body()).isEmpty();
        }
    }
}
