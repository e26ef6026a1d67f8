/*
 * Servlet session events keep a map from session id to user name up to date, so isLoggedIn can
 * tell whether any live session currently carries a given user name.
 */
package com.talrarex.util;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the sessions of signed-in users: a session belongs to the user named by its
 * "username" attribute.
 */
public class SessionManager implements HttpSessionAttributeListener, HttpSessionListener {

    private static final String USERNAME = "username";
    /**
     * Session id to user name; concurrent because the container can fire events from many request
     * threads at once.
     */
    private static final Map<String, String> USERS_BY_SESSION = new ConcurrentHashMap<>();

    public static boolean isLoggedIn(String userName) {
        // Scans all values, so a user with two sessions counts as signed in until both are
        // removed.
        return USERS_BY_SESSION.containsValue(userName);
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        // Reads the attribute's current value from the session, which holds the new value for both
        // events.
        attributeReplaced(event);
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        if (USERNAME.equals(event.getName())) {
            HttpSession session = event.getSession();
            USERS_BY_SESSION.put(session.getId(), (String) session.getAttribute(USERNAME));
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        if (USERNAME.equals(event.getName())) {
            USERS_BY_SESSION.remove(event.getSession().getId());
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        USERS_BY_SESSION.remove(event.getSession().getId());
    }
}
