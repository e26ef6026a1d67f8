package com.valdador.plugin.framework;

import lombok.Value;

/**
 * An object that a plug-in contributes, with the plug-in (null for the application's own).
 */
@Value
public class Module<T> {

    T object;
    Plugin plugin;
}
