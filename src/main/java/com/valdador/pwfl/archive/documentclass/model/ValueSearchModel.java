package com.valdador.pwfl.archive.documentclass.model;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A searched value, or a range from and to (both ends included, either may be left out).
 */
@Getter
@Setter
public class ValueSearchModel {

    private String value;
    private String from;
    private String to;
    private ExtraValueSearchModel extraValueSearchModel;

    /**
     * The value, or the range as "from - to"; null when nothing is searched.
     */
    public String describe() {
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        if (StringUtils.isAllBlank(from, to)) {
            return null;
        }
        return StringUtils.defaultString(from) + " - " + StringUtils.defaultString(to);
    }
}
