/*
 * Struts request processor that turns a forward into an include when a forward cannot be done,
 * that is, when the response is already committed or the request is itself an include.
 */
package com.valdador.pwfl.web.support.struts;

import jakarta.servlet.ServletRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.RequestProcessor;
import org.springframework.web.util.WebUtils;

public class ViewRequestProcessor extends RequestProcessor {

    @Override
    protected void doForward(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The request is cast to the jakarta type that WebUtils takes.
        if (!response.isCommitted() && !WebUtils.isIncludeRequest((ServletRequest) request)) {
            // regular forward
            super.doForward(uri, request, response);
        } else {
            // forward in an include situation, or response already committed
            doInclude(uri, request, response);
        }
    }

}
