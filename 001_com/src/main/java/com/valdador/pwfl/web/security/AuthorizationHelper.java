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
     * Runs onFailure, then throws NotFullRightsException, unless the user has the full
     * administration right.
     */
    /**
     * The user has the full right to view the processes of the definition.
     */
    public boolean hasSearchProcessAccess(String processDefId) {
        return UserContext.isActive() && Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(),
                UserContext.current().getUser().getUserName(), false, false) == 0;
    }

    public void assertFullAdministrationRights(Runnable onFailure) {
        if (!UserContext.isActive() || Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(),
                UserContext.current().getUser().getUserName(), false, false) != 0) {
            onFailure.run();
            throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        }
    }
}
