package com.valdador.pwfl.dashboard.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The user may not change the dashboard.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class UnauthorizedException extends Exception {
}
