package com.valdador.pwfl.administration.systemMessage;

/**
 * How a system message's text is shown: as plain text, or as HTML.
 */
public enum SystemMessageType {
    TEXT,
    HTML
}
