/*
 * Looks up message keys in the locale that the servlet request reports; the locale is fixed when
 * the object is built.
 */
package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages in the locale of a request.
 */
public class I18N {

    private final Locale locale;

    public I18N(HttpServletRequest request) {
        this.locale = request.getLocale();
    }

    public String getString(String key) {
        return MessageHelper.getMessage(key, locale);
    }
}
