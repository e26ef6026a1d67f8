/*
 * A servlet filter that answers with 503 while maintenance mode is on. It passes every request
 * through when the mode is disabled or the request is marked as a login-required resource. For a
 * request with an active user context, soft mode lets it through; hard mode lets only admins
 * through and invalidates everyone else's session first. Blocked requests get the localized
 * maintenance message, as JSON or as the HTML page depending on the Accept header. init must run
 * before doFilter, because it creates the mapper and the page template.
 */
package com.valdador.pwfl.webapp.maintenance;

import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.http.MediaType.TEXT_HTML;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.MimeTypeUtils;

public class MaintenanceFilter extends HttpFilter {

    private PlusworkflowObjectMapper objectMapper;
    private MaintenancePage maintenancePageTemplate;

    /**
     * Admin lookups are cached per username for five minutes after being computed, with at most
     * 100 users held, so a change in rights can take up to five minutes to apply here.
     */
    private final Cache<String, Boolean> usersWithAdminRightsCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(Duration.ofMinutes(5))
            .build();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.objectMapper = new PlusworkflowObjectMapper();
        this.maintenancePageTemplate = Templates.getInstance(filterConfig.getServletContext()).maintenancePage();
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        final var status = MaintenanceMode.status();

        if (status == MaintenanceMode.Status.DISABLED) {
            chain.doFilter(request, response);
            return;
        }

        if (request.getAttribute("PWFL.LOGIN_REQUIRED_RESOURCE") != null) {
            chain.doFilter(request, response);
            return;
        }

        if (UserContext.isActive()) {
            if (status == MaintenanceMode.Status.ENABLED_SOFT) {
                chain.doFilter(request, response);
                return;
            }
            if (isAdmin(UserContext.current().getUser())) {
                chain.doFilter(request, response);
                return;
            }
            // Logs the non-admin out before the 503 is sent, so the request after maintenance
            // starts without a session.
            request.getSession(false).invalidate();
        }

        // Reached by requests without a user context in either enabled mode, and by non-admins in
        // hard mode.
        sendMaintenanceStatus(request, response, new MaintenanceStatus(MessageHelper.getMessage("system_maintenance")));
    }

    @SneakyThrows
    private boolean isAdmin(UserInfo user) {
        String username = user.getUserName();
        // On a cache miss, the loader runs and its result is stored. A loader exception arrives
        // wrapped in Guava's checked ExecutionException, which SneakyThrows rethrows undeclared.
        return usersWithAdminRightsCache.get(username, () -> Authorization.checkIsUserAdmin(username));
    }

    private void sendMaintenanceStatus(HttpServletRequest request, HttpServletResponse response, MaintenanceStatus status)
            throws IOException {
        response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());

        // Falls back to HTML when no Accept entry matches a supported type or the header cannot be
        // parsed.
        final var mediaType = determineResultingMediaType(request, TEXT_HTML, APPLICATION_JSON)
                .orElse(TEXT_HTML);

        if (mediaType.equals(APPLICATION_JSON)) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(objectMapper.writeValueAsString(status));
        } else {
            maintenancePageTemplate.render(status, response);
        }
    }

    private static Optional<MediaType> determineResultingMediaType(final HttpServletRequest request,
                                                                   final MediaType... supportedMediaTypes) {
        String acceptHeader = request.getHeader(HttpHeaders.ACCEPT);
        try {
            List<MediaType> acceptable = MediaType.parseMediaTypes(acceptHeader);
            MimeTypeUtils.sortBySpecificity(acceptable);
            return acceptable.stream()
                    .flatMap(wanted -> Arrays.stream(supportedMediaTypes).filter(wanted::isCompatibleWith))
                    .findFirst();

        } catch (InvalidMediaTypeException e) {
            return Optional.empty();
        }
    }

}
