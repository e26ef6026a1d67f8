package com.talrarex.util;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringEscapeUtils;

@UtilityClass
public class Tools {

    /**
     * Turns Java escapes such as "\u0105" back into their characters.
     */
    public static String decodeJavaUTF8String(String value) {
        return StringEscapeUtils.unescapeJava(value);
    }
}
