package com.valdador.plugin.framework.web.support;

/**
 * A page that a plug-in offers as the view users land on after signing in.
 */
public interface DefaultView {

    String getUrl();
}
