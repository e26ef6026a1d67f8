/*
 * Exposes restart control over HTTP under /restarts for full administrators. A GET reports whether
 * the RestartService supports a restart, wrapped in a one-field record. A POST checks the same
 * flag, stores a success audit entry on the current request, starts the restart asynchronously and
 * replies 202 Accepted. Both endpoints run the rights check before any other work.
 */
package com.valdador.pwfl.web.controller.api.administration.restart;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.core.RestartService;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import io.swagger.annotations.Api;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@RestController
@RequestMapping("/restarts")
@Api(hidden = true)
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"restartService", "authorizationHelper"}))
public class RestartController {

    private static final Logger log = LoggerFactory.getLogger(RestartController.class);

    private final RestartService restartService;
    private final AuthorizationHelper authorizationHelper;

    @GetMapping
    public RestartsAvailability availability() {
        // Nothing needs auditing for a read, so the rights-check callback is empty.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return new RestartsAvailability(restartService.isRestartSupported());
    }

    @PostMapping
    public ResponseEntity<Void> restart() {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        if (!restartService.isRestartSupported()) {
            // An unsupported restart answers 400 with no body and stores no audit entry.
            return ResponseEntity.badRequest().build();
        }
        // The audit is stored before restartAsync is called, so the entry is on the request before
        // the restart work is started.
        audit(AuditTypes.AUDIT_SELF_RESTART);
        restartService.restartAsync();
        return ResponseEntity.accepted().build();
    }

    private void audit(AuditTypes type) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(type);
        // Uses the request bound to the current thread instead of a method parameter;
        // requireNonNull throws if no request is bound.
        Objects.requireNonNull(RequestContextHolder.getRequestAttributes())
                .setAttribute("audit", auditBuilder.buildSuccess(), RequestAttributes.SCOPE_REQUEST);
    }

    // Body of the GET reply; available mirrors isRestartSupported at the moment of the call.
    public record RestartsAvailability(boolean available) {

    }

}
