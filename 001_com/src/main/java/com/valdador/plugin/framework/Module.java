package com.valdador.plugin.framework;

import lombok.Value;

/**
 * An object that a plug-in contributes.
 */
@Value
public class Module<T> {

    T object;
}
