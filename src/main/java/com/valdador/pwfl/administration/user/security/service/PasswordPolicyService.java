/*
 * Reads and changes password policy profiles through the current Hibernate session. Reads run in
 * read-only transactions; writes use the class-level transaction. getAllPolicies returns the
 * profiles in priority order, and PasswordPolicyResolverService takes the first one that matches a
 * user, so create places each new profile last.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@RequiredArgsConstructor
@Transactional
public class PasswordPolicyService {

    private final SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public List<PasswordPolicyProfile> getAllPolicies() {
        // Ascending priority order matters: the resolver keeps the first match, so a profile with
        // priority 0 is tried before one with priority 3.
        return sessionFactory.getCurrentSession()
                .createQuery("from UserPasswordPolicyProfile order by priority", UserPasswordPolicyProfile.class)
                .stream().map(PasswordPolicyProfile::create).toList();
    }

    /**
     * The profile of that id, or null.
     */
    @Transactional(readOnly = true)
    public UserPasswordPolicyProfile get(Long id) {
        return sessionFactory.getCurrentSession().get(UserPasswordPolicyProfile.class, id);
    }

    /**
     * Adds the profile after the others; its key must be new.
     */
    public void create(UserPasswordPolicyProfile profile) {
        Session session = sessionFactory.getCurrentSession();
        // A nonzero count of profiles with this key makes Assert.isTrue throw
        // IllegalArgumentException with the localized message, before anything is persisted.
        Assert.isTrue(session.createQuery("select count(*) from UserPasswordPolicyProfile where profileKey = :key", Long.class)
                        .setParameter("key", profile.getProfileKey()).uniqueResult() == 0,
                MessageHelper.getMessage("password_policy_key_taken", profile.getProfileKey()));
        // coalesce turns the null max of an empty table into 0. With priorities 0, 1 and 4 already
        // stored, the new profile gets 5.
        profile.setPriority(session.createQuery("select coalesce(max(priority) + 1, 0) from UserPasswordPolicyProfile", Long.class).uniqueResult());
        session.persist(profile);
    }

    public void update(UserPasswordPolicyProfile profile) {
        sessionFactory.getCurrentSession().merge(profile);
    }

    public void remove(Long id) {
        Session session = sessionFactory.getCurrentSession();
        session.remove(session.get(UserPasswordPolicyProfile.class, id));
    }
}
