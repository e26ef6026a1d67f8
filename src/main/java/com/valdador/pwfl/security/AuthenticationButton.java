package com.valdador.pwfl.security;

import lombok.Value;

/**
 * The login page's button of an authenticator.
 */
@Value
public class AuthenticationButton {

    String label;
    String url;
    SSORedirectType redirectType;
}
