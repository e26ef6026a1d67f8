package com.valdador.pwfl.administration.email.configuration;

/**
 * How copies of the sent messages are addressed.
 */
public enum EmailRecipientType {
    TO,
    CC,
    BCC
}
