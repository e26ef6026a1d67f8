/*
 * Stand-in for the Shark workflow engine (org.enhydra.shark), which no package registry serves:
 * only the members that this application calls. It runs no processes; the users are this
 * application's own.
 */
package org.enhydra.shark;

import org.enhydra.shark.api.client.wfservice.AdminInterface;

/**
 * The engine.
 */
public final class Shark {

    private static final Shark INSTANCE = new Shark();

    private final AdminInterface adminInterface = new AdminInterface();

    private Shark() {
    }

    public static Shark getInstance() {
        return INSTANCE;
    }

    public AdminInterface getAdminInterface() {
        return adminInterface;
    }
}
