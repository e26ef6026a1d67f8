/*
 * Reads Graph API credentials by id in a read-only transaction.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class MicrosoftGraphApiAuthenticationService {

    private final SessionFactory sessionFactory;

    /**
     * The credentials of that id, or null.
     */
    public MicrosoftGraphApiAuthentication get(String id) {
        // A null id returns null before any lookup, since Session.get rejects a null id with an
        // exception. An unknown id also gives null.
        return id == null ? null : sessionFactory.getCurrentSession().get(MicrosoftGraphApiAuthentication.class, id);
    }
}
