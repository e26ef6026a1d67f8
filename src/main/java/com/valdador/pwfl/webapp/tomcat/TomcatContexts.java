/*
 * Reaches the Tomcat Context behind a servlet context by reading a private field named "context"
 * twice: first from the facade Tomcat hands out to its ApplicationContext, then from that to the
 * Context. Any other servlet context gives an empty result, and a failed reflective read becomes
 * an IllegalStateException.
 */
package com.valdador.pwfl.webapp.tomcat;

import jakarta.servlet.ServletContext;

import java.lang.reflect.Field;
import java.util.Optional;

import org.apache.catalina.Context;
import org.apache.catalina.core.ApplicationContext;
import org.apache.catalina.core.ApplicationContextFacade;

/**
 * Finds the Tomcat context behind a servlet context.
 */
public final class TomcatContexts {

    private TomcatContexts() {
        // prevent instantiation
    }

    /**
     * Empty when the application does not run in Tomcat.
     */
    public static Optional<Context> find(ServletContext servletContext) {
        // Only Tomcat's facade carries the chain of fields read below.
        if (!(servletContext instanceof ApplicationContextFacade)) {
            return Optional.empty();
        }
        ApplicationContext applicationContext = (ApplicationContext) field(servletContext, ApplicationContextFacade.class);
        return Optional.of((Context) field(applicationContext, ApplicationContext.class));
    }

    private static Object field(Object owner, Class<?> type) {
        try {
            Field field = type.getDeclaredField("context");
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
