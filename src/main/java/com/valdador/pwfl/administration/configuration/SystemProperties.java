/*
 * Reads system parameters from the PropertiesStore bean, looked up on each call, and falls back to
 * the parameter's default when the store returns null.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.util.SpringContext;

import java.util.Objects;

import lombok.experimental.UtilityClass;

/**
 * Values of the system parameters, from the settings.
 */
@UtilityClass
public class SystemProperties {

    public static String getString(DefinedSystemParameter parameter) {
        return Objects.requireNonNullElse(SpringContext.getBean(PropertiesStore.class).get(parameter.name()),
                parameter.getDefaultValue());
    }

    public static boolean getBoolean(DefinedSystemParameter parameter) {
        // parseBoolean accepts only "true" in any letter case: "TRUE" gives true, while "yes" or
        // "1" give false.
        return Boolean.parseBoolean(getString(parameter));
    }
}
