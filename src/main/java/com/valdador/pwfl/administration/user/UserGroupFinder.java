/*
 * Finds one UserGroup by any of its attributes through a JPA criteria query.
 */
package com.valdador.pwfl.administration.user;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class UserGroupFinder {

    private final SessionFactory sessionFactory;

    /**
     * The group whose property has the value, or null.
     */
    public UserGroup findOneByProperty(String property, Object value) {
        var criteria = sessionFactory.getCriteriaBuilder();
        var query = criteria.createQuery(UserGroup.class);
        var group = query.from(UserGroup.class);
        // The property must be a UserGroup attribute such as name or id, else Path.get throws
        // IllegalArgumentException; one row at most is fetched, so several matches never make
        // uniqueResult fail.
        return sessionFactory.getCurrentSession()
                .createQuery(query.where(criteria.equal(group.get(property), value)))
                .setMaxResults(1)
                .uniqueResult();
    }
}
