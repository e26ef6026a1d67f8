/*
 * Handles the login form's POST by passing the credentials to UserAuthorization, which checks them
 * and stores the user name in the session, and then redirects. A failure sends the browser back to
 * the login page with the exception's message; a success goes to the requested local path or to
 * the default view.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.web.security.UserAuthorization;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Target of the login page's form: signs the user in, then goes to the page asked for, or back to
 * the login page with the reason.
 */
@Controller
@RequiredArgsConstructor
public class AuthenticationController {

    private static final String DEFAULT_REDIRECT = "/ShowUserDefaultView.do";

    private final UserAuthorization userAuthorization;

    @PostMapping("/authentication/login")
    public String login(@RequestParam String username, @RequestParam String password,
                        @RequestParam(required = false) Long domain,
                        @RequestParam(required = false) String redirectUrl,
                        HttpServletRequest request, HttpServletResponse response) {
        try {
            // Both false: this is a form sign-in, not an API call, and no captcha was answered.
            userAuthorization.authorizeUserWithMetaResult(username, password, domain, request, response, false, false);
        } catch (Exception e) {
            // Any exception ends here; encoding stops spaces and '&' in the message from breaking
            // the query string.
            return "redirect:/Login.do?message=" + URLEncoder.encode(e.getMessage(), StandardCharsets.UTF_8);
        }
        boolean local = redirectUrl != null && redirectUrl.startsWith("/") && !redirectUrl.startsWith("//");
        return "redirect:" + (local ? redirectUrl : DEFAULT_REDIRECT);
    }
}
