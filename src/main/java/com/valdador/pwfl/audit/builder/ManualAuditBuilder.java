/*
 * Sets the fields of one AuditEntry directly on a single instance. build wraps that same instance
 * in a ManualAudit, whose log saves it through the AuditService bean looked up at call time.
 * Unlike AuditBuilder, the username is set by the caller rather than read from the user context,
 * and start and stop times can be given.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditEntry;
import com.valdador.pwfl.audit.AuditService;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Builds an audit entry that is stored at once with log().
 */
public class ManualAuditBuilder {

    /**
     * Shared with the ManualAudit that build returns, so setters called after build still change
     * what log saves.
     */
    private final AuditEntry entry = new AuditEntry();

    public static ManualAuditBuilder getInstance() {
        return new ManualAuditBuilder();
    }

    public ManualAuditBuilder type(AuditTypes type) {
        entry.setType(type);
        return this;
    }

    public ManualAuditBuilder started(Date started) {
        // Converted in the JVM's default zone. Without this call, the date stays at the time the
        // builder was created.
        entry.setDate(LocalDateTime.ofInstant(started.toInstant(), ZoneId.systemDefault()));
        return this;
    }

    public ManualAuditBuilder username(String username) {
        entry.setUsername(username);
        return this;
    }

    public ManualAuditBuilder stopped(Date stopped) {
        entry.setStopped(LocalDateTime.ofInstant(stopped.toInstant(), ZoneId.systemDefault()));
        return this;
    }

    public ManualAuditBuilder params(Map<String, ?> params) {
        params.forEach((name, value) -> entry.getParams().put(name, String.valueOf(value)));
        return this;
    }

    public ManualAuditBuilder success(boolean success) {
        entry.setSuccess(success);
        return this;
    }

    public ManualAudit build() {
        return new ManualAudit(entry);
    }

    @RequiredArgsConstructor
    public static class ManualAudit {

        private final AuditEntry entry;

        public void log() {
            SpringContext.getBean(AuditService.class).save(entry);
        }
    }
}
