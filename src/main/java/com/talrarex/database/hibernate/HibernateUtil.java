package com.talrarex.database.hibernate;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public final class HibernateUtil {

    private HibernateUtil() {
    }

    /**
     * A new session of its own, which the caller closes.
     */
    public static Session getSession() {
        return SpringContext.getBean(SessionFactory.class).openSession();
    }
}
