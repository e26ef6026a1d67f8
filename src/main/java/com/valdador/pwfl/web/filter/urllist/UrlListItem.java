package com.valdador.pwfl.web.filter.urllist;

import lombok.Value;

/**
 * A path of a URL list; one ending in "*" stands for the paths it begins.
 */
@Value
public class UrlListItem {

    String url;

    public static UrlListItem basicUrlItem(String url) {
        return new UrlListItem(url);
    }
}
