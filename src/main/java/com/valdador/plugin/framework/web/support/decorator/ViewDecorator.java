package com.valdador.plugin.framework.web.support.decorator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Puts the content of a view into a page around it.
 */
public interface ViewDecorator {

    void decorate(String content, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
