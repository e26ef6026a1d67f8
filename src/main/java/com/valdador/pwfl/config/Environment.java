package com.valdador.pwfl.config;

import lombok.experimental.UtilityClass;

/**
 * Values of the environment the system runs in: a JVM system property, or else an environment
 * variable of that name.
 */
@UtilityClass
public class Environment {

    public static String get(String name) {
        return System.getProperty(name, System.getenv(name));
    }
}
