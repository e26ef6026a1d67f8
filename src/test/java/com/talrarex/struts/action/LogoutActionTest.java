/*
 * Drives LogoutAction.execute with Mockito mocks of the servlet and Struts objects. Without a
 * single sign-on provider, the action ends the session and redirects to the welcome forward with
 * automatic sign-in turned off. With a provider named in the session, it first hands the logout to
 * that provider's Authenticator, found through the registry in the Spring context. When the
 * session is later marked as logged out by the provider, it redirects to the custom page, whose
 * HTML CustomPageController then passes on to its JSP.
 */
package com.talrarex.struts.action;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.webapp.controllers.login.CustomPageController;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class LogoutActionTest {

    @Test
    void endsTheLocalSessionAndReturnsToTheLoginPageWithoutAutomaticSignIn() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getSession(false)).thenReturn(session);
        when(session.getAttribute("username")).thenReturn("jan");
        ActionMapping mapping = mock(ActionMapping.class);
        // The welcome forward is a redirect to the login page, which the action returns with the
        // extra query.
        when(mapping.findForward("welcome")).thenReturn(new ActionForward("/Login.do", true));

        ActionForward forward = new LogoutAction().execute(mapping, null, request, mock(HttpServletResponse.class));

        verify(session).invalidate();
        assertThat(forward.getPath()).isEqualTo("/Login.do?autoLogin=false");
        assertThat(forward.getRedirect()).isTrue();

        // a session that has already ended leads to the same page
        assertThat(new LogoutAction().execute(mapping, null, mock(HttpServletRequest.class), mock(HttpServletResponse.class)).getPath())
                .isEqualTo("/Login.do?autoLogin=false");
    }

    @Test
    void asksTheSingleSignOnProviderFirstThenShowsItsPage() throws Exception {
        Authenticator authenticator = mock(Authenticator.class);
        AuthenticatorRegistry registry = mock(AuthenticatorRegistry.class);
        when(registry.getAuthenticator("provider")).thenReturn(authenticator);
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(AuthenticatorRegistry.class)).thenReturn(registry);
        // ApplicationTest sets SpringContext again before each of its tests, so this mock context
        // does not reach those tests.
        new SpringContext().setApplicationContext(context);
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getSession(false)).thenReturn(session);
        when(request.getContextPath()).thenReturn("");
        when(session.getAttribute("username")).thenReturn("jan");
        when(session.getAttribute("ssoProvider")).thenReturn("provider");
        // Returning true means the provider accepted the logout request.
        when(authenticator.sendLogoutRequest(request, response, "jan")).thenReturn(true);

        // After the provider accepted the request, the action returns no forward.
        assertThat(new LogoutAction().execute(mock(ActionMapping.class), null, request, response)).isNull();

        // The second call is the return from the provider, recognised by the logoutBySSO flag; its
        // page comes from the provider's MANUAL_LOGOUT redirection.
        when(session.getAttribute("logoutBySSO")).thenReturn(true);
        when(authenticator.getRedirections()).thenReturn(Map.of(RedirectEvent.MANUAL_LOGOUT,
                new CustomRedirectInfo(CustomRedirectInfo.RedirectType.REDIRECT_TO_PAGE_WITH_HTML, "<p>Bye</p>")));
        HttpSession newSession = mock(HttpSession.class);
        // The HTML goes into a fresh session because the old one is invalidated.
        when(request.getSession()).thenReturn(newSession);

        new LogoutAction().execute(mock(ActionMapping.class), null, request, response);

        // verify counts one call over the whole test, so the first call, which only went to the
        // provider, left the session alive.
        verify(session).invalidate();
        verify(newSession).setAttribute("htmlFragment", "<p>Bye</p>");
        // With the empty context path stubbed above, the redirect target is /CustomPage.do.
        verify(response).sendRedirect("/CustomPage.do");
        when(newSession.getAttribute("htmlFragment")).thenReturn("<p>Bye</p>");
        assertThat(new CustomPageController().execute(newSession, request)).isEqualTo("/customPage/customPage.jsp");
        verify(request).setAttribute("htmlFragment", "<p>Bye</p>");
    }
}
