package com.valdador.pwfl.workflow.form.validator.error;

import java.util.List;

import lombok.Getter;

/**
 * What is wrong with the data given for a process.
 */
@Getter
public class ValidationException extends RuntimeException {

    private final List<String> errors;

    public ValidationException(List<String> errors) {
        super(String.join(" ", errors));
        this.errors = errors;
    }
}
