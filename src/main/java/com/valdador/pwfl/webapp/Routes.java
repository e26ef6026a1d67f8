package com.valdador.pwfl.webapp;

import java.net.URI;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.springframework.web.servlet.function.HandlerFunction;
import org.springframework.web.servlet.function.ServerResponse;

@UtilityClass
public class Routes {

    /**
     * The name is rendered through the JSP resolver from MvcConfig, so it is relative to "/pages"
     * and includes ".jsp".
     */
    public static HandlerFunction<ServerResponse> view(@NonNull String viewName) {
        return request -> ServerResponse.ok().render(viewName);
    }

    /**
     * Issues a permanent redirect to redirectPath under the current context path. The original
     * query string is attached again as it came, still encoded. A request without a query gets
     * none.
     */
    public static HandlerFunction<ServerResponse> pathRedirect(@NonNull String redirectPath) {
        return request -> {
            String query = request.servletRequest().getQueryString();
            return ServerResponse.permanentRedirect(URI.create(request.uriBuilder()
                            .replacePath(request.requestPath().contextPath() + redirectPath)
                            .replaceQuery(null)
                            .build() + (query != null ? "?" + query : "")))
                    .build();
        };
    }
}
