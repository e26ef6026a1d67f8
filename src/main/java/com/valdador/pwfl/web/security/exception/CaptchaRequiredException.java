package com.valdador.pwfl.web.security.exception;

/**
 * Signing in failed: The user has to answer a captcha first.
 */
public class CaptchaRequiredException extends Exception {

    public CaptchaRequiredException(String message) {
        super(message);
    }
}
