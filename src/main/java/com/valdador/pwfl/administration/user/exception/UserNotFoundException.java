/*
 * Unchecked, so it needs no throws clause; Spring answers it with 404 Not Found.
 */
package com.valdador.pwfl.administration.user.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class UserNotFoundException extends RuntimeException {
}
