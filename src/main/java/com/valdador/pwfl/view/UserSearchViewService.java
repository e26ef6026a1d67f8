package com.valdador.pwfl.view;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users' saved search views.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class UserSearchViewService {

    private final SessionFactory sessionFactory;

    /**
     * The view of that id, or null.
     */
    public UserSearchView getView(Long id) {
        return sessionFactory.getCurrentSession().get(UserSearchView.class, id);
    }
}
