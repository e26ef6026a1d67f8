package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserGroupFinder;

import lombok.experimental.UtilityClass;

/**
 * Static access to the finders, for code that Spring does not create.
 */
@UtilityClass
public class FinderFactory {

    public static UserGroupFinder getUserGroupFinder() {
        return SpringContext.getBean(UserGroupFinder.class);
    }
}
