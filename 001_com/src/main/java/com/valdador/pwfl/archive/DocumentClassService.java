package com.valdador.pwfl.archive;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DocumentClassService {

    private final SessionFactory sessionFactory;

    /**
     * The document class of that name, or null.
     */
    public DocumentClass getDocumentClass(String name) {
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentClass where name = :name", DocumentClass.class)
                .setParameter("name", name)
                .uniqueResult();
    }
}
