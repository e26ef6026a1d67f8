/*
 * Stand-in for the Shark workflow engine (org.enhydra.shark), which no package registry serves:
 * only the members that this application calls. It runs no processes; the users are this
 * application's own.
 */
package org.enhydra.shark.api.client.wfservice;

import com.valdador.pwfl.administration.user.UserInfoCache;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The engine's view of the users.
 */
public class UserGroupAdministration {

    /**
     * The user's first and last name, or the user name when the user has none.
     */
    public String getUserRealName(String userName) throws BaseException {
        try {
            return StringUtils.defaultIfBlank(UserInfoCache.get().get(userName).getFullName(), userName);
        } catch (RuntimeException e) {
            throw new BaseException("No user " + userName);
        }
    }
}
