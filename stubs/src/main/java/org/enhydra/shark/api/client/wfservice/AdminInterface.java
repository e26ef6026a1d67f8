/*
 * Stand-in for the Shark workflow engine (org.enhydra.shark), which no package registry serves:
 * only the members that this application calls. It runs no processes; the users are this
 * application's own.
 */
package org.enhydra.shark.api.client.wfservice;

/**
 * The engine's administration.
 */
public class AdminInterface {

    private final UserGroupAdministration userGroupAdministration = new UserGroupAdministration();

    public UserGroupAdministration getUserGroupAdministration() {
        return userGroupAdministration;
    }
}
