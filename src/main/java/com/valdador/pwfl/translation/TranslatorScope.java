package com.valdador.pwfl.translation;

/**
 * Where a system translation applies.
 */
public enum TranslatorScope {
    SERVER
}
