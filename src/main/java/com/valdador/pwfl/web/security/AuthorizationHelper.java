package com.valdador.pwfl.web.security;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;

import org.springframework.stereotype.Component;

/**
 * Rights checks of the signed-in user for the controllers.
 */
@Component
public class AuthorizationHelper {

    /**
     * The user has the full right to view the processes of the definition.
     */
    public boolean hasSearchProcessAccess(String processDefId) {
        return UserContext.isActive() && Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(),
                UserContext.current().getUser().getUserName(), false, false) == 0;
    }

    /**
     * Runs onFailure, then throws NotFullRightsException, unless the user has the full
     * administration right.
     */
    public void assertFullAdministrationRights(Runnable onFailure) {
        assertFullRights(RightTreeBuilder.builder().system().admin().build(), onFailure);
    }

    /**
     * Runs onFailure, then throws NotFullRightsException, unless the user has the full right.
     */
    public void assertFullRights(String rightLevel, Runnable onFailure) {
        assertRight(rightLevel, 0, onFailure);
    }

    /**
     * As assertFullRights, but a right to some levels below is enough.
     */
    public void assertFullOrPartRights(String rightLevel, Runnable onFailure) {
        assertRight(rightLevel, 1, onFailure);
    }

    private void assertRight(String rightLevel, int weakestRight, Runnable onFailure) {
        int right = UserContext.isActive()
                ? Authorization.checkRight(rightLevel, UserContext.current().getUser().getUserName(), false, false) : -1;
        if (right < 0 || right > weakestRight) {
            onFailure.run();
            throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        }
    }
}
