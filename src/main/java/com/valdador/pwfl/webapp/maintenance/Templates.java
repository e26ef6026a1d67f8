/*
 * Keeps one precompiled JTE engine per servlet context as a context attribute, so the maintenance
 * filter and the startup proxy share it. It hands out MaintenancePage instances bound to that
 * context's path.
 */
package com.valdador.pwfl.webapp.maintenance;

import gg.jte.ContentType;
import gg.jte.TemplateEngine;

import jakarta.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Templates {
    private static final Logger log = LoggerFactory.getLogger(Templates.class);

    private static final String JTE_TEMPLATES_ATTRIBUTE_NAME = "JTE_TEMPLATES_ENGINE";

    private final ServletContext servletContext;
    private final TemplateEngine templateEngine;

    /**
     * The first call for a context creates and stores the instance; later calls return the stored
     * attribute.
     */
    public static Templates getInstance(ServletContext servletContext) {
        final Object attribute = servletContext.getAttribute(JTE_TEMPLATES_ATTRIBUTE_NAME);
        if (attribute == null) {
            synchronized (Templates.class) {
                final var instance = new Templates(servletContext);
                servletContext.setAttribute(JTE_TEMPLATES_ATTRIBUTE_NAME, instance);
                return instance;
            }
        }

        return (Templates) attribute;
    }

    private Templates(ServletContext servletContext) {
        this.servletContext = servletContext;
        // A null class directory with the class loader loads templates compiled ahead of time;
        // Html content type selects HTML output handling.
        this.templateEngine = TemplateEngine.createPrecompiled(null, ContentType.Html, getClass().getClassLoader());
    }

    /**
     * Each call builds a new lightweight page around the shared engine.
     */
    public MaintenancePage maintenancePage() {
        return new MaintenancePage(templateEngine, servletContext.getContextPath());
    }

}
