package com.valdador.pwfl.plugin.modules;

/**
 * A plug-in's path prefix that is open without CSRF protection.
 */
public interface UnauthorizedUrl {

    String getUnauthorizedUrl();
}
