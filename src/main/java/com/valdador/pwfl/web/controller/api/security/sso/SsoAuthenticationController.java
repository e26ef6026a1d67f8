package com.valdador.pwfl.web.controller.api.security.sso;

/**
 * Single sign-on through the authenticators.
 */
public final class SsoAuthenticationController {

    /**
     * Session attribute: the provider has signed the user out.
     */
    public static final String LOGOUT_BY_SSO_SESSION_KEY = "logoutBySSO";

    private SsoAuthenticationController() {
    }
}
