/*
 * Events that an authenticator can map to a custom redirect.
 */
package com.valdador.pwfl.security;

public enum RedirectEvent {
    MANUAL_LOGOUT
}
