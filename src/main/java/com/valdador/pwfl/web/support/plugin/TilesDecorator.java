/*
 * Wraps already rendered content in a Tiles layout. The content becomes the definition's "body"
 * attribute, and the request's Tiles component context is created or extended. The definition's
 * controller, if any, runs next, and then the page at the definition's path is dispatched. A
 * request that already carries a context is treated as nested and gets an include; otherwise it is
 * forwarded.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.org.apache.struts.tiles.ComponentDefinition;
import com.valdador.org.apache.struts.tiles.Controller;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.util.Assert;

public class TilesDecorator implements ViewDecorator {
    /**
     * decorate writes "body" into this definition, which is why the resolver gives each decorator
     * its own new ComponentDefinition.
     */
    private ComponentDefinition componentDefinition;

    public TilesDecorator(ComponentDefinition componentDefinition) {
        Assert.notNull(componentDefinition, "Component definition must not be null");
        this.componentDefinition = componentDefinition;
    }

    @Override
    public void decorate(String content, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        boolean include = false;
        componentDefinition.put("body", content, true);
        ComponentContext componentContext = ComponentContext.getContext(request);
        // With no context yet, a new one is built from the definition's attributes and stored on
        // the request. With an existing context, addMissing adds only attributes it lacks, so
        // values already set keep priority and the page is included rather than forwarded.
        if (componentContext == null) {
            componentContext = new ComponentContext(componentDefinition.getAttributes());
            ComponentContext.setContext(componentContext, request);
        } else {
            include = true;
            componentContext.addMissing(componentDefinition.getAttributes());
        }
        try {
            Controller controller = componentDefinition.getOrCreateController();
            if (controller != null) {
                controller.perform(componentContext, request, response, request.getServletContext());
            }
        } catch (InstantiationException e) {
            throw new ServletException("Nie udało się stworzyć kontrollera dla definicji [" + componentDefinition.getName() + "]", e);
        }
        String url = componentDefinition.getPath();
        if (include) {
            doInclude(url, request, response);
        } else {
            doForward(url, request, response);
        }
    }

    private void doInclude(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        getRequestDispatcher(path, request).include(request, response);
    }

    /**
     * Forwarding after the response is committed raises IllegalStateException under the servlet
     * spec, so a committed response falls back to include.
     */
    private void doForward(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (response.isCommitted()) {
            getRequestDispatcher(path, request).include(request, response);
        } else {
            getRequestDispatcher(path, request).forward(request, response);
        }
    }

    private RequestDispatcher getRequestDispatcher(String path, HttpServletRequest request) throws ServletException {
        RequestDispatcher rd = request.getRequestDispatcher(path);
        // A path with no dispatcher becomes a ServletException naming that path, instead of a
        // NullPointerException later.
        if (rd == null) {
            throw new ServletException("Nie znaleziono RequestDispatchera  dla adresu [" + path + "]");
        }

        return rd;
    }
}
