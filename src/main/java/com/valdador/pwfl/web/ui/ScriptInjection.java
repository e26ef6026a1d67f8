package com.valdador.pwfl.web.ui;

import org.springframework.core.io.Resource;

/**
 * A script put into a fragment's group, until it is removed.
 */
public interface ScriptInjection {

    void remove();

    Resource getResource();

    String getFragmentId();
}
