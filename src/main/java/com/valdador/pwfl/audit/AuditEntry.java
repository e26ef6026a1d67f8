/*
 * Persists one audit record in pm_audit, with its parameters stored as name-value rows in
 * pm_audit_param and joined by audit_id.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.util.AuditTypes;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * What a user did, when, and whether it succeeded.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_audit")
public class AuditEntry {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Stored as the constant's name, so renaming an AuditTypes constant leaves older rows with a
     * name that no longer maps to a constant.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(nullable = false)
    private AuditTypes type;

    private String username;

    /**
     * A primitive, so it is false unless set.
     */
    private boolean success;

    /**
     * Defaults to the moment the object is created, in the JVM's default zone, unless it is set.
     */
    @Column(nullable = false)
    private LocalDateTime date = LocalDateTime.now();

    /**
     * When what the entry records ended, for entries that time it.
     */
    private LocalDateTime stopped;

    /**
     * One row per parameter, keyed by name, so each name appears at most once per entry. The
     * column limits values to 4000 characters.
     */
    @ElementCollection
    @CollectionTable(name = "pm_audit_param", joinColumns = @JoinColumn(name = "audit_id"))
    @MapKeyColumn(name = "name")
    @Column(name = "param_value", length = 4000)
    private Map<String, String> params = new HashMap<>();
}
