package com.valdador.pwfl.translation.configElements;

/**
 * The translated texts of a configured element.
 */
public enum TranslatedFieldType {
    NAME,
    DESCRIPTION
}
