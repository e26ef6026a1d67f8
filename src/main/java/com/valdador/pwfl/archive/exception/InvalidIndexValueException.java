package com.valdador.pwfl.archive.exception;

import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.i18n.MessageHelper;

/**
 * A searched or stored value that is not of its index's type.
 */
public class InvalidIndexValueException extends RuntimeException {

    public InvalidIndexValueException(String value, IndexType type) {
        super(MessageHelper.getMessage("Niepoprawna_wartosc_indeksu", value, type));
    }
}
