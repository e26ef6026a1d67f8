/*
 * Collects the type, parameters and outcome of an audit entry. build then creates a fresh
 * AuditEntry and reads the username from UserContext at that moment, leaving it null when no user
 * context is active. The request variants store the built entry under the "audit" attribute,
 * replacing any entry that an earlier call left there.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.AuditEntry;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the audit entry of a request for the signed-in user. A controller leaves it in the
 * request attribute "audit", and AuditFilter stores it once the request is done.
 */
public class AuditBuilder {

    private static final String AUDIT_ATTRIBUTE = "audit";

    private AuditTypes type;
    private final Map<String, String> params = new LinkedHashMap<>();
    private boolean success;

    public static AuditBuilder getInstance() {
        return new AuditBuilder();
    }

    public AuditBuilder type(AuditTypes type) {
        this.type = type;
        return this;
    }

    public AuditBuilder params(Map<String, ?> params) {
        // String.valueOf turns a null value into the text "null". A repeated name keeps its first
        // position but takes the new value.
        params.forEach((name, value) -> this.params.put(name, String.valueOf(value)));
        return this;
    }

    public AuditBuilder success(boolean success) {
        this.success = success;
        return this;
    }

    public AuditEntry build() {
        AuditEntry entry = new AuditEntry();
        entry.setType(type);
        // Read at build time, so the user must still be in context when build runs.
        entry.setUsername(UserContext.isActive() ? UserContext.current().getUser().getUserName() : null);
        entry.setSuccess(success);
        entry.getParams().putAll(params);
        return entry;
    }

    public AuditEntry buildSuccess() {
        return success(true).build();
    }

    public AuditEntry buildFailure() {
        return success(false).build();
    }

    public void buildSuccess(HttpServletRequest request) {
        request.setAttribute(AUDIT_ATTRIBUTE, buildSuccess());
    }

    public void buildFailure(HttpServletRequest request) {
        request.setAttribute(AUDIT_ATTRIBUTE, buildFailure());
    }
}
