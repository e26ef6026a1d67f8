/*
 * Spring MVC answers with 404 Not Found. The message names the id, for example "There is no gadget
 * 42".
 */
package com.valdador.pwfl.dashboard.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class GadgetNotFoundException extends RuntimeException {

    public GadgetNotFoundException(String gadgetId) {
        super("There is no gadget " + gadgetId);
    }
}
