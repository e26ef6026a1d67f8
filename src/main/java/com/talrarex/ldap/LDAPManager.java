/*
 * Works with a domain's LDAP server through JNDI, importing user entries into the user store and
 * checking user passwords by binding. Both paths first bind as the domain's service account, using
 * its decrypted stored password, then search the whole subtree under a base DN. The import maps
 * each entry's attributes through the domain's configured attribute names. Authentication rebinds
 * as the entry it found. Each directory context is closed in finally before the next step.
 */
package com.talrarex.ldap;

import com.talrarex.struts.action.util.DesEncrypter;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LDAP servers of the domains: importing their users and checking their passwords.
 */
@UtilityClass
public class LDAPManager {

    private static final Logger log = LoggerFactory.getLogger(LDAPManager.class);

    /**
     * A user entry of a directory.
     */
    public record LdapUser(String userName, String firstName, String lastName, String email, String number,
                           List<String> groups) {
    }

    /**
     * Imports the users that the filter finds below dnPath (the domain's base when blank).
     *
     * @param groupNames     default groups, separated by ";"
     * @param addToLdapGroup adds users to the groups of their memberOf entries
     * @param executedBy     who started the import, for the log
     */
    public static void addUsersFromLdap(String domainName, String dnPath, String importFilter, String groupNames,
                                        boolean addToDefaultGroup, boolean addToLdapGroup,
                                        boolean createNotExistingGroups, boolean scheduled, String executedBy,
                                        String comment) throws NamingException, TooManyUsersException {
        // An unknown domain name fails here with a NullPointerException that names it.
        Domain domain = Objects.requireNonNull(SpringContext.getBean(DomainService.class).getByName(domainName),
                "No domain " + domainName);
        List<LdapUser> users = new ArrayList<>();
        DirContext directory = connect(domain, domain.getDomainUser(), domainPassword(domain));
        try {
            // With no filter, every object matches. A configured user class narrows it: class
            // person and filter (uid=a*) give (&(objectClass=person)(uid=a*)).
            String filter = StringUtils.isBlank(importFilter) ? "(objectClass=*)" : importFilter;
            if (StringUtils.isNotBlank(domain.getUserAttributeMapping())) {
                filter = "(&(objectClass=" + domain.getUserAttributeMapping() + ")" + filter + ")";
            }
            NamingEnumeration<SearchResult> results = directory.search(
                    StringUtils.defaultIfBlank(dnPath, domain.getDomainBaseSearch()), filter, subtree());
            while (results.hasMore()) {
                Attributes entry = results.next().getAttributes();
                String userName = value(entry, domain.getUsernameMapping());
                // Entries without the username attribute are skipped.
                if (userName != null) {
                    users.add(new LdapUser(userName, value(entry, domain.getFirstnameMapping()),
                            value(entry, domain.getLastnameMapping()), value(entry, domain.getEmailMapping()),
                            value(entry, domain.getNumberMapping()), groupNames(entry, domain.getMemberOfMapping())));
                }
            }
        } finally {
            // Closed before the import, so the directory connection is not held during the
            // database work.
            directory.close();
        }
        log.info("{} imports {} users of domain {}", executedBy, users.size(), domainName);
        // Default group names are split on ";" and blanks are dropped, so "a;;b; " gives [a, b].
        SpringContext.getBean(UserService.class).importLdapUsers(domain, users,
                Arrays.stream(StringUtils.defaultString(groupNames).split(";")).filter(StringUtils::isNotBlank).toList(),
                addToDefaultGroup, addToLdapGroup, createNotExistingGroups);
    }

    /**
     * Binds to the domain's server as the user, whom the domain's account finds by name.
     */
    public static boolean authenticate(Domain domain, String userName, String password) throws NamingException {
        // An empty password returns false before any bind is tried.
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        String userDn;
        DirContext directory = connect(domain, domain.getDomainUser(), domainPassword(domain));
        try {
            // The name is passed as the filter argument {0}, so JNDI escapes its filter-special
            // characters.
            NamingEnumeration<SearchResult> results = directory.search(domain.getDomainBaseSearch(),
                    "(" + domain.getUsernameMapping() + "={0})", new Object[]{userName}, subtree());
            if (!results.hasMore()) {
                return false;
            }
            // The first match is used, and its full DN is needed for the second bind.
            userDn = results.next().getNameInNamespace();
        } finally {
            directory.close();
        }
        // A wrong password shows up as AuthenticationException and gives false. Other
        // NamingExceptions propagate to the caller.
        try {
            connect(domain, userDn, password).close();
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    private static DirContext connect(Domain domain, String principal, String password) throws NamingException {
        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, (Boolean.TRUE.equals(domain.getLdapOverSsl()) ? "ldaps://" : "ldap://")
                + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort());
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, StringUtils.defaultString(principal));
        environment.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(password));
        return new InitialDirContext(environment);
    }

    /**
     * The stored password is DesEncrypter text, and an empty one is passed on as it is.
     */
    private static String domainPassword(Domain domain) {
        return StringUtils.isEmpty(domain.getDomainUserPassword()) ? ""
                : new DesEncrypter().decrypt(domain.getDomainUserPassword());
    }

    private static SearchControls subtree() {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return controls;
    }

    /**
     * Returns the attribute's first value, or null when the mapping is blank or the entry lacks
     * the attribute.
     */
    private static String value(Attributes entry, String attribute) throws NamingException {
        Attribute values = StringUtils.isBlank(attribute) ? null : entry.get(attribute);
        return values == null ? null : String.valueOf(values.get());
    }

    /**
     * The names of the groups whose DNs the attribute holds: "cn=clerks,ou=groups" gives "clerks".
     */
    private static List<String> groupNames(Attributes entry, String attribute) throws NamingException {
        Attribute values = StringUtils.isBlank(attribute) ? null : entry.get(attribute);
        List<String> names = new ArrayList<>();
        // LdapName numbers RDNs from the right, so index size()-1 is the leftmost component, such
        // as cn=clerks.
        for (int i = 0; values != null && i < values.size(); i++) {
            LdapName dn = new LdapName(String.valueOf(values.get(i)));
            names.add(String.valueOf(dn.getRdn(dn.size() - 1).getValue()));
        }
        return names;
    }
}
