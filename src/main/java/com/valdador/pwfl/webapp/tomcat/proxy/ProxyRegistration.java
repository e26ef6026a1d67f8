package com.valdador.pwfl.webapp.tomcat.proxy;

/**
 * A proxy on a context's pipeline.
 */
public interface ProxyRegistration {

    /**
     * Takes the proxy off the pipeline.
     */
    void remove();
}
