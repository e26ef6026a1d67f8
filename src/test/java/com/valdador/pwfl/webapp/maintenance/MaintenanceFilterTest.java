/*
 * Tests how the maintenance filter handles a request, depending on the MAINTENANCE_MODE property
 * and the user in UserContext. The single test sends requests in four cases: soft mode with an
 * ordinary user, hard mode with a user who has no admin right, hard mode with the user holding the
 * persisted system.admin right, and hard mode with no user. Each request gets a freshly
 * initialised filter and its own session. The property store and UserContext persist across tests,
 * so they are reset after each test.
 */
package com.valdador.pwfl.webapp.maintenance;

import static org.assertj.core.api.Assertions.assertThat;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.config.properties.PropertiesStore;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class MaintenanceFilterTest extends ApplicationTest {

    @Autowired
    private PropertiesStore propertiesStore;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @AfterEach
    void reset() {
        // Restores the mode so later tests that share the application context do not run in
        // maintenance mode.
        propertiesStore.set("MAINTENANCE_MODE", "DISABLED");
        // Removes the user set during the test so it does not carry into later tests.
        UserContext.clear();
    }

    @Test
    void letsSignedInUsersWorkInSoftModeAndOnlyAdministratorsInHardMode() throws Exception {
        // Commits the right in its own transaction before the filter runs. Later, boss passes hard
        // mode, while clerk, who has no such row, is refused.
        new TransactionTemplate(transactionManager).executeWithoutResult(status ->
                sessionFactory.getCurrentSession().persist(new Right("system.admin", "boss", false)));
        propertiesStore.set("MAINTENANCE_MODE", "ENABLED_SOFT");
        UserContext.set(new UserInfo("clerk", "", false));
        // MockHttpServletResponse starts at 200, so 200 here means the filter set no other status.
        assertThat(filter(request()).getStatus()).isEqualTo(200);

        propertiesStore.set("MAINTENANCE_MODE", "ENABLED_HARD");
        MockHttpServletRequest clerk = request();
        clerk.addHeader("Accept", "application/json");
        // Kept before filtering so the session's invalidation can be checked afterwards.
        MockHttpSession clerksSession = (MockHttpSession) clerk.getSession();
        MockHttpServletResponse refused = filter(clerk);
        assertThat(refused.getStatus()).isEqualTo(503);
        assertThat(refused.getContentAsString())
                .isEqualTo("{\"status\":\"The system is under maintenance. Please try again later.\"}");
        assertThat(clerksSession.isInvalid()).isTrue();

        UserContext.set(new UserInfo("boss", "", false));
        assertThat(filter(request()).getStatus()).isEqualTo(200);

        UserContext.clear();
        MockHttpServletResponse page = filter(request());
        assertThat(page.getStatus()).isEqualTo(503);
        assertThat(page.getContentAsString()).contains("<h1>The system is under maintenance. Please try again later.</h1>");
    }

    /**
     * Each request gets a new session, so only the session of the refused clerk is invalidated.
     */
    private static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/WelcomePage.do");
        request.setSession(new MockHttpSession());
        return request;
    }

    /**
     * Builds a new filter per call and runs init before doFilter, so no filter state carries from
     * one request to the next.
     */
    private static MockHttpServletResponse filter(MockHttpServletRequest request) throws Exception {
        MaintenanceFilter filter = new MaintenanceFilter();
        filter.init(new MockFilterConfig());
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response;
    }
}
