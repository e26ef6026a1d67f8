package com.valdador.pwfl.web.support.ajax;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a REST call, with a message for the user.
 */
@Getter
@AllArgsConstructor
public class RestResult {

    private final boolean success;
    private final String message;

    public RestResult(boolean success) {
        this(success, null);
    }
}
