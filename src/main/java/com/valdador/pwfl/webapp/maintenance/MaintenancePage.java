/*
 * Renders the maintenance JTE template straight into a servlet response. It sets the HTML content
 * type, UTF-8 encoding, a no-cache header and a weak ETag derived from the status message. The
 * template receives the status, the application context path and the same ETag. Instances come
 * from Templates, which supplies the shared engine.
 */
package com.valdador.pwfl.webapp.maintenance;

import static org.springframework.http.MediaType.TEXT_HTML_VALUE;

import com.google.common.hash.Hashing;

import gg.jte.TemplateEngine;
import gg.jte.output.PrintWriterOutput;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;

public class MaintenancePage implements Page<MaintenanceStatus> {
    private static final String NAME = "maintenance/maintenance.jte";

    private final String contextPath;
    private final TemplateEngine templateEngine;

    MaintenancePage(@NonNull TemplateEngine templateEngine, @NonNull String contextPath) {
        this.contextPath = contextPath;
        this.templateEngine = templateEngine;
    }

    @Override
    @SneakyThrows
    public void render(@NonNull MaintenanceStatus model, @NonNull HttpServletResponse response) {
        response.setContentType(TEXT_HTML_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // no-cache makes clients revalidate each time, so the page is refreshed once maintenance
        // ends or the message changes.
        response.setHeader(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().getHeaderValue());

        String etag = weakEtag(model);
        response.setHeader(HttpHeaders.ETAG, etag);
        Map<String, Object> params = Map.of(
                "model", model,
                "contextPath", contextPath,
                "etag", etag);
        templateEngine.render(NAME, params, new PrintWriterOutput(response.getWriter()));
    }

    /**
     * The MD5 hex of the message in the form W/"hex", so the same message always yields the same
     * tag.
     */
    @NonNull
    private static String weakEtag(@NonNull MaintenanceStatus model) {
        //noinspection UnstableApiUsage
        return "W/\"%s\"".formatted(Hashing.md5()
                .hashString(model.status(), StandardCharsets.UTF_8)
                .toString()
        );
    }
}
