package com.valdador.pwfl.audit.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The parameters of an audit entry, in the order given.
 */
public class AuditParamsBuilder {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public AuditParamsBuilder param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public AuditParamsBuilder params(Map<String, ?> params) {
        this.params.putAll(params);
        return this;
    }

    /**
     * A changed value as "old;new", the form that the formatters show as "old > new".
     */
    public AuditParamsBuilder param(String name, Object oldValue, Object newValue) {
        return param(name, oldValue, newValue, ";");
    }

    /**
     * A changed value with another separator, for values that may hold ";".
     */
    public AuditParamsBuilder param(String name, Object oldValue, Object newValue, String separator) {
        return param(name, Objects.toString(oldValue, "") + separator + Objects.toString(newValue, ""));
    }

    public Map<String, Object> build() {
        return new LinkedHashMap<>(params);
    }
}
