package com.valdador.pwfl.archive;

import java.util.Arrays;

/**
 * How the documents of a class expire: after a number of days, on a day, or after a period.
 */
public enum ExpirationType {
    DAY_COUNT("1"),
    END_DAY("2"),
    PERIOD("3");

    private final String value;

    ExpirationType(String value) {
        this.value = value;
    }

    /**
     * The form kept in DocumentClass.
     */
    public String getValue() {
        return value;
    }

    /**
     * The type of that stored value, or null.
     */
    public static ExpirationType fromValue(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
