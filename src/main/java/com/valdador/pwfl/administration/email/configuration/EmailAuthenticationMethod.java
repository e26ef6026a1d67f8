package com.valdador.pwfl.administration.email.configuration;

/**
 * How a mailbox signs in: with its password or an OAuth2 connection.
 */
public enum EmailAuthenticationMethod {
    PASSWORD,
    OAUTH2
}
