/*
 * Installs Spring Security's CsrfFilter at servlet startup and exposes its token repository and
 * request handler as Spring beans. Both are held in static fields, so the filter registered in
 * onStartup and the beans injected elsewhere are the same objects. A token saved through one is
 * therefore seen by the other. For each request, the filter's matcher decides in turn from a
 * system property, fixed excluded paths, plugin-declared URL prefixes, Basic authentication and
 * the HTTP method.
 */
package com.valdador.pwfl.web;

import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.plugin.modules.UnauthorizedUrl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.filter.BasicAuthFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestHandler;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;
import org.springframework.security.web.csrf.XorCsrfTokenRequestAttributeHandler;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.util.UrlPathHelper;

@Configuration
public class SecurityConfig implements WebApplicationInitializer {

    public static final String CSRF_REQUEST_ATTRIBUTE = "_csrf";

    private final static CsrfTokenRepository CSRF_TOKEN_REPOSITORY = new HttpSessionCsrfTokenRepository();
    /**
     * The XOR handler publishes a masked token under the "_csrf" request attribute, where
     * CsrfTokenServiceImpl reads it back.
     */
    private final static CsrfTokenRequestHandler CSRF_TOKEN_REQUEST_HANDLER = createCsrfTokenRequestHandler();

    private static XorCsrfTokenRequestAttributeHandler createCsrfTokenRequestHandler() {
        XorCsrfTokenRequestAttributeHandler tokenRequestAttributeHandler = new XorCsrfTokenRequestAttributeHandler();
        tokenRequestAttributeHandler.setCsrfRequestAttributeName(CSRF_REQUEST_ATTRIBUTE);
        return tokenRequestAttributeHandler;
    }

    private static UrlPathHelper PATH_HELPER = new UrlPathHelper();

    /**
     * Compared by exact equality with the path inside the application, so a variant with a
     * trailing slash such as "/sso/login/" is still checked.
     */
    private static List<String> EXCLUDED_PATHS = Arrays.asList(
            "/api/authentication/sso/login",
            "/api/authentication/sso/logout",
            "/sso/login",
            "/api/autoLogin");

    @Bean
    public CsrfTokenRepository csrfTokenRepository() {
        return CSRF_TOKEN_REPOSITORY;
    }

    @Bean
    public CsrfTokenRequestHandler csrfTokenRequestHandler() {
        return CSRF_TOKEN_REQUEST_HANDLER;
    }

    @Override
    public void onStartup(ServletContext servletContext) {
        CsrfFilter filter = new CsrfFilter(CSRF_TOKEN_REPOSITORY);
        filter.setRequireCsrfProtectionMatcher(request -> {
            // The system property is read on every request, not once at startup; when it is false,
            // no request is checked.
            if (!SystemProperties.getBoolean(DefinedSystemParameter.CSRF_PROTECTION_ENABLED)) {
                return false;
            }
            String requestUrl = PATH_HELPER.getPathWithinApplication(request);
            if (EXCLUDED_PATHS.contains(requestUrl)) {
                return false;
            }
            if (isExcludedByPlugin(requestUrl)) {
                return false;
            }
            if (BasicAuthFilter.isBasicAuthRequest(request)) {
                return false;
            }
            // Remaining requests need a token unless their method is a safe one: a POST to
            // "/api/save" is checked, a GET to it is not.
            return !Arrays.asList("GET", "HEAD", "TRACE", "OPTIONS").contains(request.getMethod());
        });
        filter.setRequestHandler(CSRF_TOKEN_REQUEST_HANDLER);
        FilterRegistration.Dynamic registration = servletContext.addFilter("csrf-filter", filter);
        // Setting isMatchAfter to false places this mapping ahead of filter mappings already
        // declared, so the token check runs first for the four named servlets, on every dispatcher
        // type.
        registration.addMappingForServletNames(
                EnumSet.allOf(DispatcherType.class),
                false,
                "api-servlet",
                "action-servlet",
                "customServlet",
                "jsp");
        // Plugin URLs are matched by URL pattern rather than by servlet name, and the same matcher
        // applies to them.
        registration.addMappingForUrlPatterns(
                EnumSet.allOf(DispatcherType.class),
                false,
                "/plugin/*");
    }

    private boolean isExcludedByPlugin(String path) {
        // The module accessor is fetched from the Spring context on each call. A path is excluded
        // when it starts with any module's URL; for example, a module URL "/plugin/report"
        // excludes "/plugin/report/export".
        ModuleAccessor moduleAccessor = SpringContext.getBean(ModuleAccessor.class);
        for (com.valdador.plugin.framework.Module<UnauthorizedUrl> module : moduleAccessor.getModules(UnauthorizedUrl.class)) {
            if (path.startsWith(module.getObject().getUnauthorizedUrl())) {
                return true;
            }
        }
        return false;
    }

}
