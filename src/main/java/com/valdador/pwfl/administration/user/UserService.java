/*
 * Manages users and groups in the current Hibernate session: lookups by name, activation, group
 * membership, import of directory users, and the first administrator on startup. Activation and
 * import both call assertLicensedUsers first, which counts active users and throws
 * TooManyUsersException before anything changes when the licence limit would be passed. Groups are
 * found by name through group and created on demand by createGroup.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.ldap.LDAPManager;
import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring rolls back only on unchecked exceptions by default, so the checked TooManyUsersException
 * is named here to undo the transaction.
 */
@Service
@RequiredArgsConstructor
@Transactional(rollbackFor = TooManyUsersException.class)
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    static final String ADMINISTRATOR = "admin";
    static final String ADMINISTRATOR_PASSWORD = "admin.password";

    private final SessionFactory sessionFactory;
    private final PropertiesStore propertiesStore;

    /**
     * The user of that name, or null.
     */
    @Transactional(readOnly = true)
    public User getUser(String userName) {
        return sessionFactory.getCurrentSession()
                .createQuery("from User where userName = :userName", User.class)
                .setParameter("userName", userName)
                .uniqueResult();
    }

    /**
     * The user of that name with the named associations fetched, such as "groups"; or null.
     */
    @Transactional(readOnly = true)
    public User getUser(String userName, String... fetch) {
        // Each fetch name is appended as a left join fetch of u, so it must be an association of
        // User such as groups; with none, the query is a plain lookup by name.
        StringBuilder query = new StringBuilder("select u from User u");
        for (String association : fetch) {
            query.append(" left join fetch u.").append(association);
        }
        return sessionFactory.getCurrentSession()
                .createQuery(query.append(" where u.userName = :userName").toString(), User.class)
                .setParameter("userName", userName)
                .uniqueResult();
    }

    /**
     * Makes the user active, within the number of users that the licence allows.
     */
    public void activateUser(String userName) throws TooManyUsersException {
        User user = existingUser(userName);
        // An already active user adds nobody to the count, so reactivating one passes even at the
        // limit.
        assertLicensedUsers(user.isActive() ? 0 : 1);
        user.setActive(true);
    }

    public void addUserToGroup(String userName, String groupName) {
        User user = existingUser(userName);
        // A missing group throws ServiceException with a localised message looked up by key.
        UserGroup group = sessionFactory.getCurrentSession()
                .createQuery("from UserGroup where name = :name", UserGroup.class)
                .setParameter("name", groupName)
                .uniqueResultOptional()
                .orElseThrow(() -> new ServiceException(MessageHelper.getMessage("Grupa_nie_istnieje", groupName)));
        user.getGroups().add(group);
    }

    /**
     * Creates or updates a domain's users as the directory has them, all active, within the number of
     * users that the licence allows, and puts them into groups: the default ones, their directory
     * groups that exist here (or are created), and the default ones for those that have none here.
     */
    public void importLdapUsers(Domain domain, List<LDAPManager.LdapUser> ldapUsers, List<String> defaultGroups,
                                boolean addToDefaultGroup, boolean addToLdapGroup, boolean createNotExistingGroups)
            throws TooManyUsersException {
        Session session = sessionFactory.getCurrentSession();
        // Counts the listed users that are new or inactive, since the import makes them active:
        // with 9 of 10 licensed users active and two new names, 9 + 2 > 10 throws before any user
        // is written.
        assertLicensedUsers(ldapUsers.stream().map(ldapUser -> getUser(ldapUser.userName()))
                .filter(user -> user == null || !user.isActive()).count());
        for (LDAPManager.LdapUser ldapUser : ldapUsers) {
            // An existing user of that name is updated in place and moved to this domain;
            // otherwise a new one is created.
            User user = Optional.ofNullable(getUser(ldapUser.userName())).orElseGet(User::new);
            user.setUserName(ldapUser.userName());
            user.setFirstName(ldapUser.firstName());
            user.setLastName(ldapUser.lastName());
            user.setEmail(ldapUser.email());
            user.setNumber(ldapUser.number());
            user.setDomain(domain);
            user.setActive(true);
            session.persist(user);
            // Copied into a new list so the addAll below neither changes defaultGroups nor hits
            // the immutable List.of().
            List<String> groups = new ArrayList<>(addToDefaultGroup ? defaultGroups : List.of());
            if (addToLdapGroup) {
                List<String> existing = ldapUser.groups().stream()
                        .filter(name -> createNotExistingGroups || group(name).isPresent()).toList();
                // When no directory group qualifies, the default groups are added even if
                // addToDefaultGroup is false; groups X and Y with only X existing and no creation
                // give X alone.
                groups.addAll(existing.isEmpty() ? defaultGroups : existing);
            }
            // Each name resolves to its existing group or a newly persisted one, so a default
            // group that does not exist yet is created too.
            groups.forEach(name -> user.getGroups().add(group(name).orElseGet(() -> createGroup(name))));
        }
    }

    private void assertLicensedUsers(long newlyActive) throws TooManyUsersException {
        long activeUsers = sessionFactory.getCurrentSession()
                .createQuery("select count(*) from User where active = true", Long.class).uniqueResult();
        int maxUsers = LicenseAccessor.getInstance().getMaxUsers();
        // With 9 active, a limit of 10 and 1 newly active, 10 is not above 10 and passes; 2 newly
        // active give 11 and throw.
        if (activeUsers + newlyActive > maxUsers) {
            throw new TooManyUsersException(MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " " + maxUsers);
        }
    }

    /**
     * The group of that name, or null.
     */
    @Transactional(readOnly = true)
    public UserGroup getGroup(String name) {
        return group(name).orElse(null);
    }

    private Optional<UserGroup> group(String name) {
        return sessionFactory.getCurrentSession().createQuery("from UserGroup where name = :name", UserGroup.class)
                .setParameter("name", name)
                .uniqueResultOptional();
    }

    private UserGroup createGroup(String name) {
        UserGroup group = new UserGroup();
        group.setName(name);
        sessionFactory.getCurrentSession().persist(group);
        return group;
    }

    private User existingUser(String userName) {
        return Optional.ofNullable(getUser(userName)).orElseThrow(() ->
                new ServiceException(MessageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName)));
    }

    /**
     * On a first start without users, creates the administrator with full rights and the password
     * of the settings.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void createFirstAdministrator() {
        Session session = sessionFactory.getCurrentSession();
        // Runs on every context refresh, but any existing user makes it return, so it acts only
        // while the user table is empty.
        if (session.createQuery("select count(*) from User", Long.class).uniqueResult() > 0) {
            return;
        }
        String password = propertiesStore.get(ADMINISTRATOR_PASSWORD);
        // Without the setting it only logs a warning and creates nobody; the next refresh tries
        // again.
        if (password == null) {
            log.warn("No users yet: set {} in the settings to create the administrator \"{}\"",
                    ADMINISTRATOR_PASSWORD, ADMINISTRATOR);
            return;
        }
        User administrator = new User();
        administrator.setUserName(ADMINISTRATOR);
        // The password is stored as a BCrypt hash; the user is active through User's field
        // default.
        administrator.setPassword(new BCryptPasswordEncoder().encode(password));
        session.persist(administrator);
        // Gives the administrator a Right on the system-level tree from RightTreeBuilder, keyed by
        // the same user name.
        session.persist(new Right(RightTreeBuilder.builder().system().build(), ADMINISTRATOR, false));
        log.info("Created the administrator \"{}\"", ADMINISTRATOR);
    }
}
