package com.talrarex.database.authorization;

import java.util.List;

import org.hibernate.Session;

/**
 * Reads the rights given to users and groups.
 */
public final class RightsManager {

    private RightsManager() {
    }

    /**
     * The rights of the user or group at the level and below it, such as those starting with
     * "system.archive.docclasses.".
     */
    public static List<Right> getRightHierarchy(Session session, String ownerName, boolean isGroup, String levelPrefix) {
        return session.createQuery("from Right where ownerName = :ownerName and group = :isGroup"
                        + " and level like :levels order by level", Right.class)
                .setParameter("ownerName", ownerName)
                .setParameter("isGroup", isGroup)
                .setParameter("levels", levelPrefix + "%")
                .list();
    }
}
