package com.valdador.pwfl.security;

import lombok.Value;

/**
 * Where the browser goes after an event: to a URL, or to a page showing an HTML fragment.
 */
@Value
public class CustomRedirectInfo {

    public enum RedirectType {
        REDIRECT_TO_URL,
        REDIRECT_TO_PAGE_WITH_HTML
    }

    RedirectType redirectType;
    String value;
}
