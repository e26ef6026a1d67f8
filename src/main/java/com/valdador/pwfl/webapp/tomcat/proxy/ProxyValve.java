package com.valdador.pwfl.webapp.tomcat.proxy;

import com.valdador.pwfl.webapp.maintenance.Page;
import com.valdador.pwfl.webapp.tomcat.TomcatContexts;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.springframework.util.AntPathMatcher;

/**
 * Valve on a web application's pipeline that, while its condition holds, answers requests itself
 * instead of the application: the first route whose method and path pattern match handles the
 * request, and the fallback handler takes the rest.
 */
public class ProxyValve extends ValveBase {

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    private final Predicate<RoutingContext> condition;
    private final List<Route> routes;
    private final RequestHandler otherwise;

    private ProxyValve(ProxyBuilder builder) {
        super(true);
        this.condition = builder.condition;
        this.routes = List.copyOf(builder.routes);
        this.otherwise = builder.otherwise;
    }

    public static ProxyBuilder builder() {
        return new ProxyBuilder();
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        if (!condition.test(new RoutingContext((Context) getContainer(), request))) {
            getNext().invoke(request, response);
            return;
        }
        String path = request.getServletPath() + Objects.toString(request.getPathInfo(), "");
        RequestHandler handler = routes.stream()
                .filter(route -> route.method() == null || route.method().equals(request.getMethod()))
                .filter(route -> PATH_MATCHER.match(route.pattern(), path))
                .findFirst()
                .map(Route::handler)
                .orElse(otherwise);
        handler.handle(new RequestContext(request, response));
    }

    /**
     * Serves a file of the web application, or 404.
     */
    private static void serveResource(RequestContext context) throws IOException {
        HttpServletRequest request = context.request();
        HttpServletResponse response = context.response();
        String path = request.getServletPath() + Objects.toString(request.getPathInfo(), "");
        ServletContext servletContext = request.getServletContext();
        try (InputStream resource = servletContext.getResourceAsStream(path)) {
            if (resource == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType(servletContext.getMimeType(path));
            resource.transferTo(response.getOutputStream());
        }
    }

    private record Route(String method, String pattern, RequestHandler handler) {
    }

    public static class ProxyBuilder {

        private Predicate<RoutingContext> condition = routingContext -> true;
        private final List<Route> routes = new ArrayList<>();
        private RequestHandler otherwise = context -> {
        };

        public ProxyBuilder proxyIf(Predicate<RoutingContext> condition) {
            this.condition = condition;
            return this;
        }

        /**
         * Requests for these paths get the web application's files.
         */
        public ProxyBuilder resources(String pattern) {
            routes.add(new Route(null, pattern, ProxyValve::serveResource));
            return this;
        }

        /**
         * GET requests for these paths get the page, with the status and the model made for the
         * request.
         */
        public <M> ProxyBuilder GET(String pattern, Page<M> page, int status, Function<RequestContext, M> model) {
            routes.add(new Route("GET", pattern, context -> {
                context.response().setStatus(status);
                page.render(model.apply(context), context.response());
            }));
            return this;
        }

        public ProxyBuilder otherwise(RequestHandler handler) {
            this.otherwise = handler;
            return this;
        }

        /**
         * Puts the proxy on the pipeline of the servlet context's Tomcat context; empty when the
         * application does not run in Tomcat.
         */
        public Optional<ProxyRegistration> attach(ServletContext servletContext) {
            return TomcatContexts.find(servletContext).map(context -> {
                ProxyValve valve = new ProxyValve(this);
                context.getPipeline().addValve(valve);
                return () -> context.getPipeline().removeValve(valve);
            });
        }
    }
}
