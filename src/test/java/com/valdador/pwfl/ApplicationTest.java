/*
 * Base class for the Spring integration tests: it builds a two-level context hierarchy and gives
 * each test a MockMvc on the child context. Before the root context starts, DataFolder points the
 * application at a fresh temporary data folder whose settings name a new in-memory database.
 * Spring caches the hierarchy, so test classes with this same configuration share one data folder
 * and one database.
 */
package com.valdador.pwfl;

import com.valdador.pwfl.config.ApplicationConfig;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.webapp.MvcConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The application's root context in a new data folder, on an in-memory H2 database, with the API
 * dispatcher's configuration and the controllers that a test names.
 */
@SpringJUnitWebConfig(resourcePath = "src/main/webapp")
@ContextHierarchy({
        @ContextConfiguration(name = "root", classes = ApplicationConfig.class,
                initializers = ApplicationTest.DataFolder.class),
        @ContextConfiguration(name = "api", classes = MvcConfig.class)
})
public abstract class ApplicationTest {

    // The child api context, whose parent is the root context.
    @Autowired
    protected WebApplicationContext api;

    protected MockMvc mvc;

    @BeforeEach
    void setUpMvc() {
        // contexts are cached between test classes: SpringContext serves this test's root context
        new SpringContext().setApplicationContext(api.getParent());
        mvc = MockMvcBuilders.webAppContextSetup(api).build();
    }

    public static class DataFolder implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            try {
                Path folder = Files.createTempDirectory("pwfl-data");
                // A random UUID gives each new root context its own H2 database, and
                // DB_CLOSE_DELAY=-1 keeps that in-memory database alive while no connection is
                // open.
                Files.writeString(folder.resolve("settings.properties"),
                        "database.url=jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1\n");
                // Initializers run before the root context is refreshed, so the property is in
                // place while it starts; each new root context overwrites it.
                System.setProperty("pwfl.data", folder.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
