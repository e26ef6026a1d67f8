/*
 * Entity for one stored translation value, identified by bundle, key, language and scope, and kept
 * in table pm_system_translation.
 */
package com.valdador.pwfl.translation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A translation set for this system, which takes precedence over the shipped messages.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_system_translation")
public class SystemTranslation {

    @Id
    @GeneratedValue
    private Long id;

    private String bundle;

    @Column(name = "translation_key")
    private String key;

    /**
     * Holds only a language code, because SystemTranslationService matches it against
     * Locale.getLanguage.
     */
    private String language;

    /**
     * Stored by constant name, so renaming a TranslatorScope constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private TranslatorScope scope;

    /**
     * Values may hold up to 4000 characters.
     */
    @Column(name = "translation_value", length = 4000)
    private String value;
}
