/*
 * Single front servlet that hosts a Struts ActionServlet and a Spring DispatcherServlet side by
 * side and picks one of them per request. Each inner servlet sees only the outer init parameters
 * carrying its prefix, with that prefix removed. A request goes to Spring when any Spring handler
 * mapping yields a handler, otherwise to Struts when the default Struts module has an action for
 * the path, and otherwise back to Spring. At startup the Struts module can be extended with
 * actions read from an extra config resource named by an init parameter.
 */
package com.valdador.pwfl.webapp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.ModuleConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

public class RoutingServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(RoutingServlet.class);

    /**
     * For example an outer init parameter spring.contextConfigLocation reaches the
     * DispatcherServlet as contextConfigLocation.
     */
    private static final String SPRING_CONFIGURATION_PREFIX = "spring.";
    private static final String STRUTS_CONFIGURATION_PREFIX = "struts.";

    private final StrutsActionServlet strutsServlet = new StrutsActionServlet();
    private final DispatcherServlet springMvcServlet = new DispatcherServlet();

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Both inner servlets must be initialised before service runs, because
        // springActionMappingFound reads the handler mappings the DispatcherServlet builds during
        // init.
        this.strutsServlet.init(new PrefixedServletConfig(STRUTS_CONFIGURATION_PREFIX, config));
        this.springMvcServlet.init(new PrefixedServletConfig(SPRING_CONFIGURATION_PREFIX, config));
        super.init(config);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Spring is asked first, so a path mapped in both frameworks is served by Spring.
        if (springActionMappingFound(req)) {
            springMvcServlet.service(req, resp);
            return;
        }
        if (strutsServlet.actionMappingExists(req)) {
            strutsServlet.service(req, resp);
            return;
        }
        // Neither side claims the path, so Spring handles it with its own no-handler behaviour.
        springMvcServlet.service(req, resp);
    }

    @SneakyThrows
    private boolean springActionMappingFound(HttpServletRequest req) {
        // Handler lookup by path patterns needs the parsed request path cached on the request;
        // actionMappingExists reuses the same cached value.
        ServletRequestPathUtils.parseAndCache(req);
        for (HandlerMapping mapping : Objects.requireNonNull(this.springMvcServlet.getHandlerMappings())) {
            HandlerExecutionChain handler = mapping.getHandler(req);
            if (handler != null) {
                return true;
            }
        }
        return false;
    }

    private static class StrutsActionServlet extends ActionServlet {

        private static final Logger log = RoutingServlet.log;

        public void init(ServletConfig config) throws ServletException {
            try {
                // The casts need the container's objects to implement the javax servlet interfaces
                // too, or a ClassCastException is thrown; a javax ServletException is wrapped so
                // callers see only the jakarta type.
                super.init((javax.servlet.ServletConfig) config);
            } catch (javax.servlet.ServletException e) {
                throw new ServletException(e);
            }
        }

        boolean actionMappingExists(HttpServletRequest req) {
            String appPath = ServletRequestPathUtils.parseAndCache(req).pathWithinApplication().value();
            // Strips the last extension, so /ShowWorkListAction.do becomes /ShowWorkListAction,
            // the form of the action path that is looked up; a path without a dot is used whole.
            String actionName = StringUtils.substringBeforeLast(appPath, ".");
            ModuleConfig moduleConfig = getModuleConfig((javax.servlet.http.HttpServletRequest) req);
            return moduleConfig.findActionConfig(actionName) != null;
        }

        @Override
        @SneakyThrows
        protected ModuleConfig initModuleConfig(String prefix, String paths) {
            // Any non-default module prefix fails here with IllegalStateException.
            Preconditions.checkState(prefix.isBlank()); // we only handle default module
            ModuleConfig rootConfig = super.initModuleConfig(prefix, paths);
            // This reads through the prefixed config, so on the outer servlet the parameter is
            // named struts.config-extra-actions.
            String extraActionsLocation = this.getServletConfig().getInitParameter("config-extra-actions");
            if (extraActionsLocation == null)
                return rootConfig;
            return mergeConfig(rootConfig, extraActionsLocation);
        }

        @SneakyThrows
        private ModuleConfig mergeConfig(ModuleConfig rootConfig, String extraActionsLocation) {
            ModuleConfigFactory factoryObject = ModuleConfigFactory.createFactory();
            // Extra actions are parsed into a separate, empty module with the same prefix, so only
            // their own entries are counted and copied.
            ModuleConfig config = factoryObject.createModuleConfig(rootConfig.getPrefix());
            // A location that names no resource leaves the root configuration unchanged.
            final var configURL = this.getServletContext().getResource(extraActionsLocation);
            if (configURL == null) {
                return rootConfig;
            }
            try (InputStream stream = configURL.openStream()) {
                // The digester fills the object on top of its stack, so the new config is pushed
                // before parsing.
                this.configDigester.push(config);
                this.configDigester.parse(stream);
            }
            if (config.findActionConfigs().length > 0) {
                log.warn("Deprecation notice: found {} client struts-action in {} - in 4.3 client struts actions will no longer be supported",
                        config.findActionConfigs().length, extraActionsLocation);
                for (ActionConfig actionConfig : config.findActionConfigs()) {
                    // Actions already defined in the root configuration win; an extra action with
                    // the same path is skipped without a log line.
                    if (rootConfig.findActionConfig(actionConfig.getPath()) == null) {
                        log.debug("Registering extra struts action under {}.do", actionConfig.getPath());
                        rootConfig.addActionConfig(actionConfig);
                    }
                }
            }
            return rootConfig;
        }

        public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            try {
                super.service((javax.servlet.http.HttpServletRequest) req, (javax.servlet.http.HttpServletResponse) res);
            } catch (javax.servlet.ServletException e) {
                throw new ServletException(e);
            }
        }
    }

    @AllArgsConstructor
    private static class PrefixedServletConfig implements ServletConfig {

        final String prefix;
        final ServletConfig servletConfig;

        @Override
        public String getServletName() {
            return servletConfig.getServletName();
        }

        @Override
        public ServletContext getServletContext() {
            return servletConfig.getServletContext();
        }

        @Override
        public String getInitParameter(String name) {
            return servletConfig.getInitParameter(prefix + name);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Iterators.asEnumeration(Iterators.transform(
                    Iterators.filter(servletConfig.getInitParameterNames().asIterator(), name -> name.startsWith(prefix)),
                    name -> StringUtils.removeStart(name, prefix)
            ));

        }
    }
}
