/*
 * Serves Struts message lookups from two sources: first a translation service under the
 * plusworkflow name with server scope, then a Spring MessageSource as fallback. Both paths turn
 * quotes into character references with fixValue and format the text with MessageFormat and the
 * caller's arguments. Only the fallback caches its MessageFormat, in the inherited formats map, so
 * a translation service hit is parsed again on each call.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.util.SpringContext;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.Assert;

public class SpringMessageResources extends MessageResources {

    private final SystemTranslationService systemTranslationsService;
    private final MessageSource messageSource;

    public SpringMessageResources(MessageSource messageSource, SpringMessageResourcesFactory factory, String config,
                                  boolean returnNull) {
        super(factory, config, returnNull);
        // The translation service is fetched from the application context during construction, so
        // the context must already be available at that point.
        this.systemTranslationsService = SpringContext.getBean(SystemTranslationService.class);
        Assert.notNull(messageSource, "[Assertion failed] - this argument is required; it must not be null");
        this.messageSource = messageSource;
    }

    public String getMessage(Locale locale, String key) {
        return getMessage(locale, key, new Object[0]);
    }

    public String getMessage(Locale locale, String key, Object[] args) {
        // A null locale falls back to the inherited defaultLocale.
        Locale finalLocale = locale != null ? locale : defaultLocale;

        String formatKey = messageKey(finalLocale, key);
        return systemTranslationsService.findTranslation("plusworkflow", key, finalLocale, TranslatorScope.SERVER)
                .map(translationEntry -> {
                    String fixedTranslation = fixValue(translationEntry.getValue());
                    MessageFormat translationFormat = new MessageFormat(escape(fixedTranslation));
                    return translationFormat.format(args);
                })
                .orElseGet(() -> {
                    MessageFormat format;
                    // The formats map is shared by all callers, so the lookup and the insert
                    // happen under one lock and two threads cannot build the same entry at the
                    // same time.
                    synchronized (formats) {
                        format = (MessageFormat) formats.get(formatKey);
                        if (format == null) {
                            String formatString = getInternalFormat(finalLocale, key);
                            if (formatString == null) {
                                // A key missing from the MessageSource yields null when returnNull
                                // is set, and otherwise the format key wrapped in ??? markers;
                                // neither result is cached, so the MessageSource is asked again on
                                // the next call.
                                return returnNull ? null : "???" + formatKey + "???";
                            }
                            format = new MessageFormat(escape(formatString));
                            formats.put(formatKey, format);
                        }
                    }
                    return format.format(args);
                });
    }

    private String getInternalFormat(Locale locale, String key) {
        try {
            String msg = messageSource.getMessage(key, null, locale);
            // A null message is treated as empty text rather than as missing; only
            // NoSuchMessageException marks the key as absent.
            return msg != null ? fixValue(msg) : "";
        } catch (NoSuchMessageException e) {
            return null;
        }
    }

    /**
     * Quotes become character references before MessageFormat sees them, so an apostrophe is not
     * read as a MessageFormat quote: don't becomes don&#39t.
     */
    private String fixValue(String value) {
        return value.replace("'", "&#39")
                .replace("\"", "&#34");
    }
}
