/*
 * Checks when the processor forwards to a JSP and when it includes it. A request on an uncommitted
 * response is forwarded. A committed response, or a request that carries the include request URI,
 * gets an include instead. Every dispatch goes through the RequestDispatcher that the servlet's
 * context hands out for PAGE.
 */
package com.valdador.pwfl.web.support.struts;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;
import org.junit.jupiter.api.Test;

class ViewRequestProcessorTest {

    private static final String PAGE = "/pages/admin/welcomePage.jsp";

    @Test
    void forwardsUnlessTheResponseIsCommittedOrTheRequestIsAnInclude() throws Exception {
        ActionServlet servlet = mock(ActionServlet.class);
        ServletContext servletContext = mock(ServletContext.class);
        RequestDispatcher page = mock(RequestDispatcher.class);
        when(servlet.getServletContext()).thenReturn(servletContext);
        when(servletContext.getRequestDispatcher(PAGE)).thenReturn(page);
        ViewRequestProcessor processor = new ViewRequestProcessor();
        // init binds the processor to the mocked servlet, whose ServletContext supplies the
        // dispatcher.
        processor.init(servlet, mock(ModuleConfig.class));

        HttpServletRequest request = request();
        HttpServletResponse response = mock(HttpServletResponse.class);
        processor.doForward(PAGE, request, response);
        verify(page).forward(request, response);

        HttpServletResponse committed = mock(HttpServletResponse.class);
        when(committed.isCommitted()).thenReturn(true);
        // A committed response can no longer be forwarded, so the same page is included.
        processor.doForward(PAGE, request, committed);
        verify(page).include(request, committed);

        HttpServletRequest include = request();
        // The processor detects an include through the jakarta attribute name, not the javax one.
        when(include.getAttribute("jakarta.servlet.include.request_uri")).thenReturn("/Included.do");
        processor.doForward(PAGE, include, response);
        verify(page).include(include, response);
    }

    private static HttpServletRequest request() {
        // The request mock also implements jakarta ServletRequest, so it can be used as a jakarta
        // request as well.
        return mock(HttpServletRequest.class, withSettings().extraInterfaces(jakarta.servlet.ServletRequest.class));
    }
}
