package com.valdador.pwfl.web.ui.skin;

/**
 * A look of the user interface, named by its key.
 */
public interface Skin {

    String getKey();

    default boolean isCompact() {
        return false;
    }
}
