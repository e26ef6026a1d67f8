/*
 * Checks the creation of the first administrator and the sign-in rules of UserAuthorization on a
 * context started fresh for this class. Each sign-in goes through the signIn helper, which passes
 * a mocked request whose session is the given mock, so a successful sign-in shows up as the
 * username attribute on that session. Users for the refusal cases are persisted in their own
 * transaction before anyone signs in.
 */
package com.valdador.pwfl.web.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

// a system without users
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class UserAuthorizationTest extends ApplicationTest {

    @Autowired
    private UserAuthorization userAuthorization;
    @Autowired
    private UserService userService;
    @Autowired
    private PropertiesStore propertiesStore;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void createsTheAdministratorOnceWithThePasswordOfTheSettingsAndSignsItIn() throws Exception {
        // Without the admin.password setting no administrator is created.
        userService.createFirstAdministrator();
        assertThat(userService.getUser("admin")).isNull();

        propertiesStore.set("admin.password", "Admin-1");
        // With the setting the administrator is created, and calling again does not fail.
        userService.createFirstAdministrator();
        userService.createFirstAdministrator();

        assertThat(Authorization.checkIsUserAdmin("admin")).isTrue();
        HttpSession session = mock(HttpSession.class);
        // A wrong password throws before the session is touched.
        assertThrows(UserAuthorizationException.class, () -> signIn("admin", "wrong", null, session));
        verifyNoInteractions(session);
        signIn("admin", "Admin-1", null, session);
        // The right password stores the user name in the session.
        verify(session).setAttribute("username", "admin");
    }

    @Test
    void refusesInactiveUsersAndUsersOfAnotherDomain() {
        Domain domain = new Domain();
        domain.setDomainName("corp");
        User inactive = user("inactive", null);
        inactive.setActive(false);
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            sessionFactory.getCurrentSession().persist(domain);
            sessionFactory.getCurrentSession().persist(inactive);
            sessionFactory.getCurrentSession().persist(user("ewa", domain));
        });

        // An inactive user is blocked, while the domain user is refused both without a domain id
        // and with an id other than its domain's.
        assertThrows(BlockedUserException.class, () -> signIn("inactive", "Secret-1", null, mock(HttpSession.class)));
        assertThrows(UserAuthorizationException.class, () -> signIn("ewa", "Secret-1", null, mock(HttpSession.class)));
        assertThrows(UserAuthorizationException.class, () -> signIn("ewa", "Secret-1", domain.getId() + 1, mock(HttpSession.class)));
    }

    /**
     * Calls the authorization with a mocked request that returns the given session and a mocked
     * response.
     */
    private void signIn(String userName, String password, Long domainId, HttpSession session) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        userAuthorization.authorizeUserWithMetaResult(userName, password, domainId, request,
                mock(HttpServletResponse.class), false, false);
    }

    /**
     * Hashes with bcrypt the same password that the refusal cases send, so only the user's state
     * or domain can make their sign-in fail.
     */
    private static User user(String name, Domain domain) {
        User user = new User();
        user.setUserName(name);
        user.setDomain(domain);
        user.setPassword(new BCryptPasswordEncoder().encode("Secret-1"));
        return user;
    }
}
