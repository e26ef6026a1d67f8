package com.valdador.plugin.framework;

import lombok.Value;

/**
 * An installed plug-in, by its key.
 */
@Value
public class Plugin {

    String key;
}
