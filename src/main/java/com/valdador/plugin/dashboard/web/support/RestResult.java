package com.valdador.plugin.dashboard.web.support;

/**
 * The outcome of a REST call, as the plug-in API names it.
 */
public class RestResult extends com.valdador.pwfl.web.support.ajax.RestResult {

    public RestResult(boolean success, String message) {
        super(success, message);
    }
}
