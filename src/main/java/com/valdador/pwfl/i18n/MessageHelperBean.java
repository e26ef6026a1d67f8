package com.valdador.pwfl.i18n;

import org.springframework.stereotype.Component;

/**
 * MessageHelper as a bean, for injection.
 */
@Component
public class MessageHelperBean {

    public String getMessage(String key, Object... args) {
        return MessageHelper.getMessage(key, args);
    }
}
