package com.valdador.pwfl.customform;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a controller's action, with a message for the user.
 */
@Getter
@AllArgsConstructor
public class ControllerResult {

    private final boolean success;
    private final String message;

    public ControllerResult(boolean success) {
        this(success, null);
    }
}
