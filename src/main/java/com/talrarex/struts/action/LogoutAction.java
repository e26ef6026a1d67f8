/*
 * Logs the session user out, with an extra first stage for SSO logins. For a non-blank provider
 * other than the one excluded literal, the matching Authenticator is first asked to send a logout
 * request; if it sends one, the action returns with the session still valid. If it sends none, or
 * once the session carries the logout-by-SSO flag, the local session is invalidated. The user then
 * goes to the authenticator's manual-logout redirect if one exists, or else to the welcome page
 * with autoLogin=false.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.controller.api.security.sso.SsoAuthenticationController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutAction extends Action {
  
  private static final Logger log = LoggerFactory.getLogger(LogoutAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    log.info("******************************LogoutAction********************");
    // getSession(false) never creates a session; without one there is nothing to end.
    HttpSession session = request.getSession(false);
    if (session == null) {
      // The true flag makes Struts send a client redirect instead of a server-side forward.
      return new ActionForward(mapping.findForward("welcome").getPath() + "?autoLogin=false", true);
    }
    // w atrybucie username przechowywana jest wartosc login'u uzytkownika
    String username = (String) session.getAttribute("username");
    log.info("Wylogowywanie uzytkownika: {}", username);
    String ssoProvider = (String) session.getAttribute("ssoProvider");
    Boolean logoutBySSO = (Boolean) session.getAttribute(SsoAuthenticationController.LOGOUT_BY_SSO_SESSION_KEY);

    CustomRedirectInfo customRedirectInfo = null; // domyslnie nie ma custom redirect i zostanie wygenerowana strona powitalna
    
    // A blank provider or the one excluded literal means a local login, which skips the SSO branch
    // and its redirect lookup.
    boolean isSSO = StringUtils.isNotBlank(ssoProvider) && !ssoProvider.equals("plusworkflow");

    if (isSSO) { // logowanie przez SSO
      AuthenticatorRegistry authenticatorRegistry = SpringContext.getBean(AuthenticatorRegistry.class);
      Authenticator authenticator = authenticatorRegistry.getAuthenticator(ssoProvider);
      if (logoutBySSO == null || !logoutBySSO) { // pierwszy etap procesu wylogowywania
        try {
          boolean requestSent = authenticator.sendLogoutRequest(request, response, username);
          if (requestSent) {
            // Returning here leaves the session valid; the local logout happens only on a call
            // where no request is sent or the logout-by-SSO flag is true.
            return mapping.findForward("");
          }
        } catch (Exception e) {
          // auditSuccess is set to false before rethrowing, so the request carries it when the
          // wrapped exception propagates.
          request.setAttribute("auditSuccess", false);
          throw new Exception("Send SSO logout request failed", e);
        }
      }
      
      // jesli to SSO to pobieramy manual_logout redirect
      customRedirectInfo = authenticator.getRedirections().get(RedirectEvent.MANUAL_LOGOUT);      
    }

    // w obu przypadkach SSO i PW musimy wylogowac usera z wlasnego systemu
    session.setAttribute("isManualLogout",true);
    // Invalidation comes after isManualLogout is set, since setting an attribute on an invalidated
    // session throws IllegalStateException.
    session.invalidate();
    log.info("Wylogowywanie użytkownika {} przebieglo poprawnie", username);
    request.setAttribute("auditSuccess", true);

    if (customRedirectInfo != null) {
      switch (customRedirectInfo.getRedirectType()) {
        case REDIRECT_TO_URL:
          String redirect = customRedirectInfo.getValue();
          // A value without a leading slash gets one, so home.do becomes contextPath/home.do.
          response.sendRedirect(request.getContextPath() + (redirect.startsWith("/") ? redirect : "/" + redirect));
          return mapping.findForward("");
        case REDIRECT_TO_PAGE_WITH_HTML:
          // request.getSession() here creates a new session because the old one was invalidated,
          // so the HTML fragment carries over into the CustomPage.do request.
          request.getSession().setAttribute("htmlFragment", customRedirectInfo.getValue());
          response.sendRedirect(request.getContextPath() + "/CustomPage.do");
          return mapping.findForward("");
        default:
          // Redirect types other than the two handled ones throw, and by then the session is
          // already invalidated.
          throw new IllegalArgumentException();
      }
    }

    // bez custom redirect przekierowanie na strone powitalna z wylaczonym autologin
    String forwardPath = mapping.findForward("welcome").getPath() + "?autoLogin=false";
    return new ActionForward(forwardPath, true);
  }
}
