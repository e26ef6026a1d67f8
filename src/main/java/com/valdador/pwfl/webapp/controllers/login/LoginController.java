/*
 * Serves the three login URLs. It first works out where the user goes after login, and a session
 * that already has a username is sent straight there. Otherwise there are three paths: auto-login
 * redirects to the SSO login endpoint; a single authenticator with a non-POST button redirects to
 * that button's URL; anything else fills request attributes for the login JSP. Those attributes
 * are the deduplicated domains, the authenticator buttons as JSON, and the flags. The redirect
 * target prefers the request attribute, then a local-only request parameter, then the default user
 * view.
 */
package com.valdador.pwfl.webapp.controllers.login;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.SSORedirectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequiredArgsConstructor
public class LoginController {
    private static final Logger log = LoggerFactory.getLogger(LoginController.class);

    private static final String LOGIN_URL = "/Login.do";
    private static final String LOGIN_MANUAL_URL = "/LoginManual.do";
    private static final String LOGOUT_URL = "/Logout.do";
    private static final String DEFAULT_LOGIN_REDIRECT = "/ShowUserDefaultView.do";
    /**
     * Targets that would lead back into login or logout. They are matched case-insensitively as
     * substrings, so "/app/login.do?x=1" also counts.
     */
    private static final String[] excludedUrls = new String[]{LOGIN_URL, LOGIN_MANUAL_URL, LOGOUT_URL};

    /**
     * Injected through the Lombok-generated constructor along with the registry. It is used only
     * to serialize the button list into a JSON request attribute.
     */
    private final ObjectMapper mapper;
    private final AuthenticatorRegistry authenticatorRegistry;

    @RequestMapping(value = {"LoginManual.do", "Login.do", "LoginAction.do"})
    public String execute(@RequestAttribute(name = "redirectUrl", required = false) final String originalRedirectUrl,
                          @RequestParam(name = "redirectUrl", required = false) final String originalRedirectUrlParam,
                          HttpServletRequest request) throws Exception {
        String redirectUrl = getValidRedirectUrl(originalRedirectUrl, originalRedirectUrlParam);
        if (isAuthenticated(request)) {
            log.info(String.format("Użytkownik jest zalogowany. Następuje przekierowanie do strony: %s", redirectUrl));
            request.setAttribute("auditSuccess", true);
            return "redirect:" + redirectUrl;
        } else {
            log.info("Ustawiony adres przekierowania po zalogowaniu: " + redirectUrl);
            request.setAttribute("redirectUrl", redirectUrl);

            // Only the literal "false", in any case, switches auto-login off for this request. A
            // missing or different value leaves the system property in charge.
            final boolean autoLoginSSODisabledInRequest = "false".equalsIgnoreCase(request.getParameter("autoLogin"));
            final boolean autoLogin = SystemProperties.getBoolean(DefinedSystemParameter.AUTO_LOGIN) && !autoLoginSSODisabledInRequest;

            // Checked as a substring of the uppercased full request URL. "Login.do" and
            // "LoginAction.do" do not contain "LOGINMANUAL.DO", so only the manual URL sets this.
            final boolean isLoginManual = request.getRequestURL().toString().toUpperCase().contains(LOGIN_MANUAL_URL.toUpperCase());
            if (autoLogin && !isLoginManual) {
                log.info("Użytkownk ma włączone logowanie automatyczne. Po przekierowaniu nastąpi próba zalogowania automatycznego.");
                // The redirect URL goes in as an encoded query parameter, so its own "?" and "&"
                // do not merge into the SSO URL's query.
                UriComponents uri = UriComponentsBuilder.newInstance()
                        .path("/sso/login.do")
                        .queryParam("redirectUrl", redirectUrl)
                        .build()
                        .encode();

                return "redirect:" + uri.toUriString();
            }

            log.info("Użytkownk ma wyłączone logowanie automatyczne lub wywołano akcję \"LoginManual.do\". Przeprowadzone zostanie logowanie manualne.");
            // Tells the page that auto-login is configured even though the manual form is being
            // shown.
            request.setAttribute("showAutoLogin", autoLogin);

            final var authenticators = authenticatorRegistry.getAllAuthenticators();
            if (authenticators.size() > 0) {
                // Kept in the session as well as the request, so it outlives the redirect below,
                // which a request attribute would not.
                request.getSession().setAttribute("redirectUrl", redirectUrl);

                final var button = getDefaultAuthenticationButton(authenticators, isLoginManual);
                // A redirect makes the browser issue a GET, so a button that needs a POST is left
                // for the rendered page to submit.
                if (button.isPresent() && button.get().getRedirectType() != SSORedirectType.POST) {
                    return "redirect:" + button.get().getUrl();
                }
            }

            DBManagement dbm = new DBManagement(request);
            // The loop keeps the first domain of each name in list order; for example [A, B, A]
            // becomes [A, B]. "setDomain" is the string "TRUE" or "FALSE" and is decided from the
            // raw list before this deduplication.
            ArrayList<DomainTable> alDomains = dbm.GetAllDomains();
            HashMap<String, String> hmDomain = new HashMap<>();
            ArrayList<DomainTable> alNewDomain = new ArrayList<>();

            if (alDomains == null || alDomains.size() == 0) {
                request.setAttribute("setDomain", "FALSE");
            } else {
                request.setAttribute("setDomain", "TRUE");
            }

            for (int i = 0; alDomains != null && i < alDomains.size(); i++) {
                DomainTable domain = alDomains.get(i);
                if (!hmDomain.containsKey(domain.getDomainName())) {
                    alNewDomain.add(domain);
                    hmDomain.put(domain.getDomainName(), "true");
                }
            }

            // Authenticators whose button definition throws or returns null are dropped from the
            // list.
            final List<AuthenticationButton> authenticationButtons = authenticators.stream()
                    .map(this::getAuthenticationButton)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            final boolean hideLoginForm = SystemProperties.getBoolean(DefinedSystemParameter.HIDE_LOGIN_FORM);

            request.setAttribute("alDomains", alNewDomain);
            request.setAttribute("hideLoginForm", hideLoginForm);
            request.setAttribute("authenticationButtons", mapper.writeValueAsString(authenticationButtons));
            request.setAttribute("message", request.getParameter("message"));
            request.setAttribute("loginManual", isLoginManual);
            // Unlike "showAutoLogin", this reflects only the request flag. With the property off
            // and no parameter, "autoLogin" is true while "showAutoLogin" is false.
            request.setAttribute("autoLogin", !autoLoginSSODisabledInRequest);
        }
        return "/login/login.jsp";
    }

    /**
     * A user counts as logged in when the "username" session attribute is non-empty. getSession()
     * creates a session if none exists.
     */
    private boolean isAuthenticated(HttpServletRequest request) {
        final HttpSession session = request.getSession();
        final String username = (String) session.getAttribute("username");

        return !StringUtils.isEmpty(username);
    }

    private String getValidRedirectUrl(String redirectUrl, String redirectUrlParam) {
        if (StringUtils.isBlank(redirectUrl)) {
            if (StringUtils.isNotBlank(redirectUrlParam) && isLocalUrl(redirectUrlParam))
                return redirectUrlParam;
            return DEFAULT_LOGIN_REDIRECT;
        }

        for (String excluded : excludedUrls) {
            if (redirectUrl.toUpperCase().contains(excluded.toUpperCase())) {
                if (StringUtils.isNotBlank(redirectUrlParam) && isLocalUrl(redirectUrlParam))
                    return redirectUrlParam;
                return DEFAULT_LOGIN_REDIRECT;
            }
        }

        return redirectUrl;
    }

    private static boolean isLocalUrl(String url) {
        if (!url.equals(url.trim()) || url.indexOf('\\') >= 0 || url.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        try {
            UriComponents uri = UriComponentsBuilder.fromUriString(url).build();
            return uri.getScheme() == null && uri.getHost() == null && !url.startsWith("//");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A default button exists only outside manual login and only with exactly one authenticator.
     * An exception is logged and treated as no button.
     */
    private Optional<AuthenticationButton> getDefaultAuthenticationButton(List<Authenticator> authenticators,
                                                                          boolean isLoginManual) {
        if (!isLoginManual && authenticators.size() == 1) {
            try {
                return Optional.ofNullable(authenticators.get(0).authenticationButtonDefinition());
            } catch (Exception e) {
                log.error("Could not get authentication button from " + authenticators.get(0).getName());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns null on failure, and the caller's stream filters those nulls out.
     */
    private AuthenticationButton getAuthenticationButton(Authenticator authenticator) {
        try {
            return authenticator.authenticationButtonDefinition();
        } catch (Exception e) {
            log.error("Could not get authentication button from " + authenticator.getName());
            return null;
        }
    }

}
