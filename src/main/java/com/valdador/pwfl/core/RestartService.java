/*
 * Reloads the web application's Tomcat context. isRestartSupported reports whether a Tomcat
 * context can be found for the servlet context. restartAsync throws IllegalStateException when no
 * context can be found.
 */
package com.valdador.pwfl.core;

import com.valdador.pwfl.webapp.tomcat.TomcatContexts;

import jakarta.servlet.ServletContext;

import lombok.RequiredArgsConstructor;

import org.apache.catalina.Context;
import org.springframework.stereotype.Service;

/**
 * Restarts the web application by reloading its Tomcat context, which the launcher runs.
 */
@Service
@RequiredArgsConstructor
public class RestartService {

    private final ServletContext servletContext;

    public boolean isRestartSupported() {
        return TomcatContexts.find(servletContext).isPresent();
    }

    public void restartAsync() {
        Context context = TomcatContexts.find(servletContext)
                .orElseThrow(() -> new IllegalStateException("Restart is not supported here"));
        // The reload runs on a separate thread, with the context's parent class loader, because
        // reloading discards this application's class loader.
        Thread restart = new Thread(context::reload, "pwfl-restart");
        restart.setContextClassLoader(context.getParentClassLoader());
        restart.start();
    }
}
