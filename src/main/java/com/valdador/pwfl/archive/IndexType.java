package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.InvalidIndexValueException;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The kind of an index's values. Values are stored as text: dates as yyyy-MM-dd, date-times as
 * yyyy-MM-dd HH:mm:ss.
 */
public enum IndexType {
    TEXT,
    LIST,
    NUMBER,
    DATE,
    DATETIME;

    public static IndexType getType(String name) {
        return valueOf(name);
    }

    /**
     * The stored text as a comparable value of this type; null for a blank text.
     */
    public Comparable<?> parse(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return switch (this) {
                case NUMBER -> new BigDecimal(value.trim());
                case DATE -> LocalDate.parse(value.trim());
                case DATETIME -> LocalDateTime.parse(value.trim(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                default -> value;
            };
        } catch (IllegalArgumentException e) {
            throw new InvalidIndexValueException(value, this);
        }
    }
}
