/*
 * Declares the callback a tile's controller implements, run on the instance from
 * getOrCreateController to fill in the tile's context before its page renders.
 */
package com.valdador.org.apache.struts.tiles;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Prepares a tile's attributes before its page is shown.
 */
public interface Controller {

    void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
                 ServletContext servletContext) throws ServletException, IOException;
}
