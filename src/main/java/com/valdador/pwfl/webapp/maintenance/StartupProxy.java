/*
 * Attaches a Tomcat-level proxy that takes over requests while the web application is starting or
 * the system is not yet configured. Resources under /resources and /style are served, GET requests
 * get the maintenance page with 503, and everything else gets a bare 503. The message is
 * translated per request from the Accept-Language header. A properties translator loaded from the
 * classpath supplies it, independent of application configuration.
 */
package com.valdador.pwfl.webapp.maintenance;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.translation.PropertiesTranslator;
import com.valdador.pwfl.webapp.tomcat.proxy.ProxyRegistration;
import com.valdador.pwfl.webapp.tomcat.proxy.ProxyValve;
import com.valdador.pwfl.webapp.tomcat.proxy.RequestContext;
import com.valdador.pwfl.webapp.tomcat.proxy.RequestHandler;
import com.valdador.pwfl.webapp.tomcat.proxy.RoutingContext;

import jakarta.servlet.ServletContext;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

public class StartupProxy {
    private static final Logger log = LoggerFactory.getLogger(StartupProxy.class);

    /**
     * The same status is used for the page route and for the fallback, so clients see 503 on every
     * intercepted request.
     */
    private static final int HTTP_STATUS = 503;

    public static Optional<ProxyRegistration> attach(ServletContext servletContext) {
        final var templates = Templates.getInstance(servletContext);
        log.debug("Attaching startup proxy");
        return proxy(templates).attach(servletContext);
    }

    private static ProxyValve.ProxyBuilder proxy(Templates templates) {
        return ProxyValve.builder()
                .proxyIf(webApplicationIsStarting())

                .resources("/resources/**")
                .resources("/style/**")

                .GET("/**", templates.maintenancePage(),
                        HTTP_STATUS, statusSupplier())

                .otherwise(RequestHandler.sendStatus(HTTP_STATUS));
    }

    @NonNull
    private static Predicate<RoutingContext> webApplicationIsStarting() {
        // The context states INITIALIZING, STARTING_PREP and STARTING always proxy. In any later
        // state, proxying continues until PlusWorkflow reports the system configured.
        return routingContext -> switch (routingContext.appContext().getState()) {
            case INITIALIZING, STARTING_PREP, STARTING -> true;
            default -> !PlusWorkflow.isSystemConfigured();
        };
    }

    @NonNull
    private static Function<RequestContext, MaintenanceStatus> statusSupplier() {
        // The resolver and translator are created once per proxy build and shared by every request
        // the returned function handles.
        final var localeResolver = new AcceptHeaderLocaleResolver();
        final var translator = defaultTranslator();
        return (requestContext) -> {
            final String message = translator.getMessage("system_starting",
                    localeResolver.resolveLocale(requestContext.request()));
            return new MaintenanceStatus(message);
        };
    }

    @NonNull
    private static PropertiesTranslator defaultTranslator() {
        final var translator = new PropertiesTranslator();
        translator.setBasenames(new String[]{"classpath:com/talrarex/i18n/messages"});
        translator.setResourceLoader(new DefaultResourceLoader(StartupProxy.class.getClassLoader()));
        return translator;
    }

    private StartupProxy() {
        // prevent instantiation
    }

}
