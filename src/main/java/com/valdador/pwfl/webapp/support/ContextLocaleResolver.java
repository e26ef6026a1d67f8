package com.valdador.pwfl.webapp.support;

import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The locale chosen in the session, else the one the browser asks for.
 */
public class ContextLocaleResolver extends SessionLocaleResolver {
}
