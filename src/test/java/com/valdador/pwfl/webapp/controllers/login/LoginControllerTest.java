/*
 * Calls LoginController.execute directly with its redirect attribute, its redirect parameter and a
 * mocked request, and checks where the user is sent. A signed-in user goes to the local page asked
 * for, and any other target falls back to the default view. When AUTO_LOGIN is set, a user who is
 * not signed in is sent to single sign-on unless the form page itself is asked for. Otherwise the
 * form gets the domain list, the buttons and the message.
 */
package com.valdador.pwfl.webapp.controllers.login;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.talrarex.database.DomainTable;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class LoginControllerTest extends ApplicationTest {

    @Autowired
    private AuthenticatorRegistry authenticatorRegistry;
    @Autowired
    private PropertiesStore propertiesStore;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * The PropertiesStore belongs to the shared application context, so an AUTO_LOGIN of true
     * would otherwise carry over into later tests.
     */
    @AfterEach
    void reset() {
        propertiesStore.set("AUTO_LOGIN", "false");
    }

    @Test
    void sendsSignedInUsersOnToALocalPageOnly() throws Exception {
        // A signed-in user with only the attribute set is sent to that page.
        assertThat(login("/WelcomePage.do", null, "/Login.do", "admin")).isEqualTo("redirect:/WelcomePage.do");
        // With both set, the parameter's page is the one used here, not the attribute's Logout
        // page.
        assertThat(login("/Logout.do?x=1", "/ServerManagement.do", "/Login.do", "admin"))
                .isEqualTo("redirect:/ServerManagement.do");
        // A protocol-relative URL and an absolute one that leaves the host are both refused, and
        // the default view is used.
        assertThat(login(null, "//elsewhere.example/", "/Login.do", "admin")).isEqualTo("redirect:/ShowUserDefaultView.do");
        assertThat(login(null, "https://elsewhere.example/", "/Login.do", "admin")).isEqualTo("redirect:/ShowUserDefaultView.do");
    }

    @Test
    void signsInAutomaticallyWhenSetUnlessAskedForTheForm() throws Exception {
        propertiesStore.set("AUTO_LOGIN", "true");
        // With no user and AUTO_LOGIN on, the target goes to the SSO login as redirectUrl, with
        // its space encoded as %20.
        assertThat(login(null, "/Welcome Page.do", "/Login.do", null))
                .isEqualTo("redirect:/sso/login.do?redirectUrl=/Welcome%20Page.do");
        // Requesting /LoginManual.do shows the form even with automatic sign-in on.
        assertThat(login(null, null, "/LoginManual.do", null)).isEqualTo("/login/login.jsp");
    }

    @Test
    @SuppressWarnings("unchecked")
    void showsTheFormWithEachDomainNameOnce() throws Exception {
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            for (String name : List.of("corp", "corp", "lab")) {
                Domain domain = new Domain();
                domain.setDomainName(name);
                sessionFactory.getCurrentSession().persist(domain);
            }
        });
        HttpServletRequest request = request("/Login.do", null);
        // This stub is made after the anyString one in request(), so it wins for "message" only.
        when(request.getParameter("message")).thenReturn("Wrong user name or password.");

        assertThat(controller().execute(null, null, request)).isEqualTo("/login/login.jsp");

        ArgumentCaptor<Object> domains = ArgumentCaptor.forClass(Object.class);
        verify(request).setAttribute("setDomain", "TRUE");
        verify(request).setAttribute(org.mockito.ArgumentMatchers.eq("alDomains"), domains.capture());
        assertThat(((List<DomainTable>) domains.getValue())).extracting(DomainTable::getDomainName).containsExactly("corp", "lab");
        // The buttons are passed as a JSON array, which is empty here.
        verify(request).setAttribute("authenticationButtons", "[]");
        verify(request).setAttribute("message", "Wrong user name or password.");
    }

    private String login(String redirectAttribute, String redirectParameter, String path, String user) throws Exception {
        return controller().execute(redirectAttribute, redirectParameter, request(path, user));
    }

    private LoginController controller() {
        return new LoginController(new PlusworkflowObjectMapper(), authenticatorRegistry);
    }

    /**
     * The session attribute "username" holds the signed-in user, where null means no one is signed
     * in. The URL is built from the path so the controller can tell which page was asked for, and
     * every parameter reads as null unless a later stub says otherwise.
     */
    private static HttpServletRequest request(String path, String user) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getSession()).thenReturn(session);
        when(session.getAttribute("username")).thenReturn(user);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080" + path));
        when(request.getParameter(anyString())).thenReturn(null);
        return request;
    }
}
