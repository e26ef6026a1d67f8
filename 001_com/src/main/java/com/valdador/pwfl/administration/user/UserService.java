package com.valdador.pwfl.administration.user;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.config.properties.PropertiesStore;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    static final String ADMINISTRATOR = "admin";
    static final String ADMINISTRATOR_PASSWORD = "admin.password";

    private final SessionFactory sessionFactory;
    private final PropertiesStore propertiesStore;

    /**
     * The user of that name, or null.
     */
    @Transactional(readOnly = true)
    public User getUser(String userName) {
        return sessionFactory.getCurrentSession()
                .createQuery("from User where userName = :userName", User.class)
                .setParameter("userName", userName)
                .uniqueResult();
    }

    /**
     * On a first start without users, creates the administrator with full rights and the password
     * of the settings.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void createFirstAdministrator() {
        Session session = sessionFactory.getCurrentSession();
        if (session.createQuery("select count(*) from User", Long.class).uniqueResult() > 0) {
            return;
        }
        String password = propertiesStore.get(ADMINISTRATOR_PASSWORD);
        if (password == null) {
            log.warn("No users yet: set {} in the settings to create the administrator \"{}\"",
                    ADMINISTRATOR_PASSWORD, ADMINISTRATOR);
            return;
        }
        User administrator = new User();
        administrator.setUserName(ADMINISTRATOR);
        administrator.setPassword(new BCryptPasswordEncoder().encode(password));
        session.persist(administrator);
        session.persist(new Right(RightTreeBuilder.builder().system().build(), ADMINISTRATOR, false));
        log.info("Created the administrator \"{}\"", ADMINISTRATOR);
    }
}
