/*
 * Lists the system parameters with their defaults as text. SystemProperties reads each one from
 * the settings under the constant's name, so renaming a constant changes the key it is stored
 * under.
 */
package com.valdador.pwfl.administration.configuration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * System parameters: each is kept in the settings under its name, with this default.
 */
@Getter
@RequiredArgsConstructor
public enum DefinedSystemParameter {
    AUTO_LOGIN("false"),
    HIDE_LOGIN_FORM("false"),
    CSRF_PROTECTION_ENABLED("true"),
    REDIRECT_FROM_HTTP_TO_HTTPS("false"),
    HTTP_HEADER_SECURITY_SAMEORIGIN_DISABLED("false"),
    HTTP_HEADER_SECURITY_NOSNIFF_DISABLED("false"),
    HTTP_HEADER_SECURITY_REFERRER_POLICY(""),
    HTTP_HEADER_SECURITY_CONTENT_SECURITY_POLICY(""),
    HTTP_REST_HEADER_SECURITY_CONTENT_SECURITY_POLICY(""),
    /**
     * Not a boolean default: getBoolean reads it as false, while getString returns it as it is.
     */
    MAINTENANCE_MODE("DISABLED"),
    OPTIONAL_VIEWS_RIGHT("false"),
    OPTIONAL_USER_ACCOUNT_RIGHT("false"),
    SHOW_CALENDAR_CART("false"),
    SHOW_EXTERNAL_DATABASE_CART("false"),
    SHOW_MODULES_TAB("false"),
    SHOW_STATISTICS("false");

    private final String defaultValue;
}
