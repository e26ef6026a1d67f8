package com.talrarex.util;

import javax.activation.MimetypesFileTypeMap;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringEscapeUtils;

@UtilityClass
public class Tools {

    /**
     * File types by file name extension.
     */
    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

    static {
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/png png PNG\nimage/bmp bmp BMP\nimage/webp webp WEBP");
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Turns Java escapes such as "\u0105" back into their characters.
     */
    public static String decodeJavaUTF8String(String value) {
        return StringEscapeUtils.unescapeJava(value);
    }
}
