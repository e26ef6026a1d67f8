/*
 * Stores audit entries by persisting each one in the current Hibernate session, inside a
 * transaction that joins the caller's or starts a new one.
 */
package com.valdador.pwfl.audit;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class AuditService {

    private final SessionFactory sessionFactory;

    public void save(AuditEntry entry) {
        sessionFactory.getCurrentSession().persist(entry);
    }
}
