/*
 * Builds the tile definitions factory and keeps it in a servlet context attribute named after the
 * factory class, so that later code can fetch it from the context.
 */
package com.valdador.org.apache.struts.tiles;

import jakarta.servlet.ServletContext;

/**
 * The definitions factory of a web application, kept in a servlet context attribute.
 */
public final class DefinitionsUtil {

    private static final String FACTORY_ATTRIBUTE = DefinitionsFactory.class.getName();

    private DefinitionsUtil() {
    }

    public static DefinitionsFactory createDefinitionsFactory(ServletContext servletContext, DefinitionsFactoryConfig config)
            throws Exception {
        DefinitionsFactory factory = new DefinitionsFactory(servletContext, config);
        servletContext.setAttribute(FACTORY_ATTRIBUTE, factory);
        return factory;
    }

    public static DefinitionsFactory getDefinitionsFactory(ServletContext servletContext) {
        // Null until createDefinitionsFactory has run for this context.
        return (DefinitionsFactory) servletContext.getAttribute(FACTORY_ATTRIBUTE);
    }
}
