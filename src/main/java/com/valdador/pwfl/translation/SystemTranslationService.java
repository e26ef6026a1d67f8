/*
 * Looks up system translations through the current Hibernate session inside a read-only
 * transaction.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SystemTranslationService {

    private final SessionFactory sessionFactory;

    /**
     * The system translation of a bundle's key in the locale's language.
     */
    @Transactional(readOnly = true)
    public Optional<SystemTranslation> findTranslation(String bundle, String key, Locale locale, TranslatorScope scope) {
        // Matches on the locale's language only, so en_US and en_GB find the same row. The result
        // is empty when no row matches, and uniqueResultOptional throws when more than one
        // matches.
        return sessionFactory.getCurrentSession()
                .createQuery("from SystemTranslation where bundle = :bundle and key = :key"
                        + " and language = :language and scope = :scope", SystemTranslation.class)
                .setParameter("bundle", bundle)
                .setParameter("key", key)
                .setParameter("language", locale.getLanguage())
                .setParameter("scope", scope)
                .uniqueResultOptional();
    }
}
