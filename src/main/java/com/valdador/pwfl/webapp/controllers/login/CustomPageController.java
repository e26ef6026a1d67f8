/*
 * Copies the HTML fragment stored in the session under "htmlFragment" onto the request, then
 * forwards to the custom page JSP.
 */
package com.valdador.pwfl.webapp.controllers.login;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class CustomPageController {
    private static final Logger log = LoggerFactory.getLogger(CustomPageController.class);

    @RequestMapping({"CustomPage.do"})
    public String execute(HttpSession session, HttpServletRequest request) throws IOException {
        String html = (String) session.getAttribute("htmlFragment");
        // A missing session value becomes an empty string, so the JSP always receives a String
        // attribute, never null.
        request.setAttribute("htmlFragment", (html != null) ? html : "");
        return "/customPage/customPage.jsp";
    }
}
