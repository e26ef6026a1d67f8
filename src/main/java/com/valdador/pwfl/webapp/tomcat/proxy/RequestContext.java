package com.valdador.pwfl.webapp.tomcat.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A request that the proxy answers itself.
 */
public record RequestContext(HttpServletRequest request, HttpServletResponse response) {
}
