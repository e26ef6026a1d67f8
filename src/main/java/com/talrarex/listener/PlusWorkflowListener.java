/*
 * Starts and stops the web application's back end as the servlet context comes up and goes down.
 * At startup the startup proxy is attached first. The Spring root context load, the configured
 * flag and the scheduled-task manager then run on a separate thread, so the container is not
 * blocked. At shutdown the flag is cleared and that thread is awaited; then the scheduler stops,
 * the context closes and the proxy is removed, in that order.
 */
package com.talrarex.listener;

import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.webapp.maintenance.StartupProxy;
import com.valdador.pwfl.webapp.tomcat.proxy.ProxyRegistration;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoader;

/**
 * Starts the system. The startup proxy answers every request with 503 while the settings, the
 * database, Hibernate and the Spring root context (context parameters contextClass and
 * contextConfigLocation) start in the background.
 */
public class PlusWorkflowListener extends ContextLoader implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(PlusWorkflowListener.class);

    /**
     * The connection of the embedded H2 database, present while the system runs on it.
     */
    public static Optional<DatabaseConfig.Connection> embeddedDatabase = Optional.empty();

    private Optional<ProxyRegistration> startupProxy = Optional.empty();
    private Thread startup;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        startupProxy = StartupProxy.attach(servletContext);
        // contextDestroyed joins this thread, so shutdown waits until the start has finished or
        // failed.
        startup = new Thread(() -> start(servletContext), "pwfl-startup");
        startup.start();
    }

    private void start(ServletContext servletContext) {
        try {
            initWebApplicationContext(servletContext);
            // Set only after the context has loaded. A RuntimeException there leaves the flag
            // unset and skips the scheduler.
            PlusWorkflow.setSystemConfigured(true);
            ScheduledTasksManager.getInstance().start();
            log.info("System started");
        } catch (RuntimeException e) {
            log.error("System could not start", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        PlusWorkflow.setSystemConfigured(false);
        try {
            startup.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and carries on with shutdown without waiting further.
            Thread.currentThread().interrupt();
        }
        ScheduledTasksManager.getInstance().stop();
        closeWebApplicationContext(event.getServletContext());
        embeddedDatabase = Optional.empty();
        startupProxy.ifPresent(ProxyRegistration::remove);
    }
}
