package com.valdador.pwfl.administration.email.oauth.client;

/**
 * How an OAuth2 client authenticates at the token endpoint.
 */
public enum OAuth2AuthenticationMethod {
    CLIENT_SECRET_BASIC,
    CLIENT_SECRET_POST
}
