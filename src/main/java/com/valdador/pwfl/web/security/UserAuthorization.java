package com.valdador.pwfl.web.security;

import com.talrarex.ldap.LDAPManager;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.CaptchaRequiredException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import java.util.Objects;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Signs a user in: checks the password (a local hash, or a bind to the user's LDAP domain) and keeps the user's name in the session attribute
 * "username".
 */
@Component
@RequiredArgsConstructor
public class UserAuthorization {

    private static final BCryptPasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder();

    private final UserService userService;

    /**
     * @param domainId        the user's domain, null for a local user
     * @param restRequest     the credentials came with an API call
     * @param captchaVerified the user answered a captcha; this system asks none
     */
    public void authorizeUserWithMetaResult(String userName, String password, Long domainId, HttpServletRequest request,
                                            HttpServletResponse response, boolean restRequest, boolean captchaVerified)
            throws UserAuthorizationException, CaptchaRequiredException, BlockedUserException {
        User user = userService.getUser(userName);
        if (user == null || !Objects.equals(domainId, domainId(user)) || !passwordMatches(user, password)) {
            throw new UserAuthorizationException(MessageHelper.getMessage("login_failed"));
        }
        if (!user.isActive()) {
            throw new BlockedUserException(MessageHelper.getMessage("login_user_inactive"));
        }
        request.getSession().setAttribute("username", user.getUserName());
    }

    /**
     * A domain's user binds to the domain's LDAP server; a local user has a password hash.
     */
    private static boolean passwordMatches(User user, String password) throws UserAuthorizationException {
        if (user.getDomain() == null) {
            return user.getPassword() != null && PASSWORD_ENCODER.matches(password, user.getPassword());
        }
        try {
            return LDAPManager.authenticate(user.getDomain(), user.getUserName(), password);
        } catch (NamingException e) {
            throw new UserAuthorizationException(MessageHelper.getMessage("login_ldap_unavailable"));
        }
    }

    private static Long domainId(User user) {
        Domain domain = user.getDomain();
        return domain == null ? null : domain.getId();
    }
}
