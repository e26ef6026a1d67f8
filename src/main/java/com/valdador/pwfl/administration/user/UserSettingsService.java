package com.valdador.pwfl.administration.user;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The users' own settings.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class UserSettingsService {

    private final SessionFactory sessionFactory;

    /**
     * The user's value of the setting, or null when the user has none.
     */
    public String getSetting(String userName, UserSetting setting) {
        return sessionFactory.getCurrentSession()
                .createQuery("select value from UserSettingValue"
                        + " where userName = :userName and setting = :setting", String.class)
                .setParameter("userName", userName)
                .setParameter("setting", setting.name())
                .uniqueResult();
    }

    public enum UserSetting {
        /**
         * The view the user lands on: "dashboard", "task", "docclass_{id}", "myview_{id}" and the like.
         */
        DEFAULT_VIEW
    }
}
