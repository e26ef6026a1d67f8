/*
 * Carries no message; Spring MVC maps it to a 404 Not Found response.
 */
package com.valdador.pwfl.dashboard.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class DashboardNotFoundException extends RuntimeException {
}
