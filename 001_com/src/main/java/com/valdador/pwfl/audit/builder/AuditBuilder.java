package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.AuditEntry;
import com.valdador.pwfl.audit.util.AuditTypes;

/**
 * Builds the audit entry of a request for the signed-in user. A controller leaves it in the
 * request attribute "audit", and AuditFilter stores it once the request is done.
 */
public class AuditBuilder {

    private AuditTypes type;

    public static AuditBuilder getInstance() {
        return new AuditBuilder();
    }

    public AuditBuilder type(AuditTypes type) {
        this.type = type;
        return this;
    }

    public AuditEntry buildSuccess() {
        AuditEntry entry = new AuditEntry();
        entry.setType(type);
        entry.setUsername(UserContext.isActive() ? UserContext.current().getUser().getUserName() : null);
        entry.setSuccess(true);
        return entry;
    }
}
