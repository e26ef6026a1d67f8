package com.valdador.pwfl.translation;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Messages from UTF-8 properties bundles; the base bundle, not the system locale, is the
 * fallback.
 */
public class PropertiesTranslator extends ReloadableResourceBundleMessageSource {

    public PropertiesTranslator() {
        setDefaultEncoding(StandardCharsets.UTF_8.name());
        setFallbackToSystemLocale(false);
    }

    /**
     * The message for the key, or the key itself when no bundle has it.
     */
    public String getMessage(String key, Locale locale) {
        return getMessage(key, null, key, locale);
    }
}
