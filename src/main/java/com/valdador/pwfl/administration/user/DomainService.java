/*
 * Read-only lookups of Domain entities in the current Hibernate session, by generated id or by
 * name.
 */
package com.valdador.pwfl.administration.user;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DomainService {

    private final SessionFactory sessionFactory;

    /**
     * The domain of that id, or null.
     */
    public Domain getDomain(Long id) {
        return sessionFactory.getCurrentSession().get(Domain.class, id);
    }

    /**
     * The first domain of that name, or null.
     */
    public Domain getByName(String name) {
        // The name is not unique in the mapping, so the query sorts by id and keeps one row: of
        // two domains with the same name, the one with the lower id wins.
        return sessionFactory.getCurrentSession()
                .createQuery("from Domain where domainName = :name order by id", Domain.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .uniqueResult();
    }
}
