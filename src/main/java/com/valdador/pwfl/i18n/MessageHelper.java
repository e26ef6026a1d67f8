package com.valdador.pwfl.i18n;

import com.valdador.pwfl.util.SpringContext;

import java.util.Locale;

import lombok.experimental.UtilityClass;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

@UtilityClass
public class MessageHelper {

    /**
     * The message in the current locale, or the key itself when there is none.
     */
    public static String getMessage(String key, Object... args) {
        return getMessage(key, LocaleContextHolder.getLocale(), args);
    }

    public static String getMessage(String key, Locale locale, Object... args) {
        return SpringContext.getBean(MessageSource.class).getMessage(key, args, key, locale);
    }

    /**
     * The message in the locale, or null when there is none.
     */
    public static String getOptionalMessage(String key, Locale locale) {
        return SpringContext.getBean(MessageSource.class).getMessage(key, null, null, locale);
    }
}
