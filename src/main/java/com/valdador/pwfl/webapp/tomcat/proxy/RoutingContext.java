package com.valdador.pwfl.webapp.tomcat.proxy;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;

/**
 * What a proxy decides on: the web application's Tomcat context and the request.
 */
public record RoutingContext(Context appContext, HttpServletRequest request) {
}
