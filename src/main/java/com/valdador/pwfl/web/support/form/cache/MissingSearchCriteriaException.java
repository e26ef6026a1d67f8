package com.valdador.pwfl.web.support.form.cache;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * No search form is kept under the search id given.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class MissingSearchCriteriaException extends RuntimeException {

    public MissingSearchCriteriaException(String message) {
        super(message);
    }
}
