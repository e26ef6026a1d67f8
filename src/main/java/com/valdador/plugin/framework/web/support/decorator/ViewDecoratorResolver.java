package com.valdador.plugin.framework.web.support.decorator;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Chooses the decorator of a request's view; null leaves the view as it is.
 */
public interface ViewDecoratorResolver {

    ViewDecorator getDecorator(HttpServletRequest request);

    String resolveDecoratorName(HttpServletRequest request);
}
