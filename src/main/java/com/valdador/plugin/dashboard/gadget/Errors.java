package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.framework.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What is wrong with the properties given to a plug-in's gadget, by property name.
 */
@Getter
public class Errors {

    private final String plugin;
    private final Map<String, String> errors = new LinkedHashMap<>();

    public Errors(Plugin plugin) {
        this.plugin = plugin == null ? null : plugin.getKey();
    }

    public void addError(String property, String message) {
        errors.put(property, message);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
