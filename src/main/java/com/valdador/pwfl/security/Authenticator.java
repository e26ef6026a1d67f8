package com.valdador.pwfl.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A single sign-on provider that a plug-in contributes.
 */
public interface Authenticator {

    String getName();

    AuthenticationButton authenticationButtonDefinition();

    /**
     * Asks the provider to sign the user out; true when the response went to the provider.
     */
    boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String userName) throws Exception;

    Map<RedirectEvent, CustomRedirectInfo> getRedirections();
}
