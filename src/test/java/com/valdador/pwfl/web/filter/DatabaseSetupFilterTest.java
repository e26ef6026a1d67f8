/*
 * Checks the database setup step: while the setup flag is absent from the properties, the filter
 * forwards every request to the setup page, and the controller's embedded and standalone endpoints
 * store the choice and set the flag. The filter reads the embedded-database state from a static
 * field of the listener, which is set before each test and cleared after it.
 */
package com.valdador.pwfl.web.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.properties.PropertiesStore;

import jakarta.servlet.ServletException;

import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;

/**
 * Loads the setup controller into the test context; the context is dropped after each test because
 * each test stores settings and may replace the database configuration.
 */
@ContextConfiguration(name = "api", classes = DatabaseSetupFilter.InitDatabaseController.class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class DatabaseSetupFilterTest extends ApplicationTest {

    /**
     * Property key whose presence marks setup as done.
     */
    private static final String SETUP_COMPLETED = "embedded_db_setup_completed";

    @Autowired
    private PropertiesStore propertiesStore;
    @Autowired
    private Config config;

    @BeforeEach
    void runOnEmbeddedDatabase() {
        // A present value makes the run count as one on an embedded database; the static field
        // outlives the test, so reset clears it again.
        PlusWorkflowListener.embeddedDatabase = Optional.of(new DatabaseConfig.Connection());
    }

    @AfterEach
    void reset() {
        PlusWorkflowListener.embeddedDatabase = Optional.empty();
    }

    @Test
    void forwardsEveryRequestToTheSetupPageUntilTheEmbeddedDatabaseIsKept() throws Exception {
        ServletRequest request = mock(ServletRequest.class);
        ServletResponse response = mock(ServletResponse.class);
        RequestDispatcher setupPage = mock(RequestDispatcher.class);
        FilterChain chain = mock(FilterChain.class);
        when(request.getRequestDispatcher("/DatabaseConfig.do")).thenReturn(setupPage);
        DatabaseSetupFilter filter = new DatabaseSetupFilter();

        // Before setup the filter forwards to the setup page and does not pass the request on.
        filter.doFilter(request, response, chain);
        verify(setupPage).forward(request, response);
        verifyNoInteractions(chain);

        // Keeping the embedded database stores the flag, after which the same filter instance
        // passes requests down the chain; the forward count staying at one shows no second
        // forward.
        mvc.perform(post("/init/database/embedded")).andExpect(status().isOk());

        assertThat(propertiesStore.contains(SETUP_COMPLETED)).isTrue();
        filter.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        verify(setupPage, times(1)).forward(request, response);
    }

    @Test
    void storesAWorkingStandaloneDatabaseOnceAndRefusesOneThatFails() throws Exception {
        // IFEXISTS=TRUE makes H2 refuse an in-memory database that does not exist yet, so the
        // connection fails, nothing is stored and the flag stays absent.
        mvc.perform(post("/init/database/standalone").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"url\":\"jdbc:h2:mem:missing;IFEXISTS=TRUE\",\"user\":\"sa\"}"))
                .andExpect(content().string("{\"success\":false,\"restarting\":false}"));
        assertThat(propertiesStore.contains(SETUP_COMPLETED)).isFalse();

        String standalone = "{\"url\":\"jdbc:h2:mem:standalone\",\"user\":\"sa\",\"password\":\"\"}";
        // the test context does not run in Tomcat, so it cannot restart
        mvc.perform(post("/init/database/standalone").contentType(MediaType.APPLICATION_JSON).content(standalone))
                .andExpect(content().string("{\"success\":true,\"restarting\":false}"));
        // A working URL is written into the database configuration and marks setup as done.
        assertThat(config.getDatabaseProperties().getConfig().getConnection().getUrl()).isEqualTo("jdbc:h2:mem:standalone");
        assertThat(propertiesStore.contains(SETUP_COMPLETED)).isTrue();

        // Once setup is done a further standalone request fails and reaches the caller as a
        // ServletException.
        assertThrows(ServletException.class, () -> mvc.perform(post("/init/database/standalone")
                .contentType(MediaType.APPLICATION_JSON).content(standalone)));
    }
}
