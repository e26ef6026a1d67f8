package com.valdador.pwfl.webapp.tomcat.proxy;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Writes the answer to a request that the proxy took.
 */
@FunctionalInterface
public interface RequestHandler {

    void handle(RequestContext context) throws IOException, ServletException;

    /**
     * Answers with the status alone.
     */
    static RequestHandler sendStatus(int status) {
        return context -> context.response().setStatus(status);
    }
}
