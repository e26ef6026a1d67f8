package com.valdador.pwfl.audit.util;

/**
 * What an audit entry records.
 */
public enum AuditTypes {
    AUDIT_BASIC_AUTH,
    AUDIT_SELF_RESTART
}
