/*
 * Stand-in for the Shark workflow engine (org.enhydra.shark), which no package registry serves:
 * only the members that this application calls. It runs no processes; the users are this
 * application's own.
 */
package org.enhydra.shark.api.client.wfbase;

/**
 * A failure of the workflow engine.
 */
public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }
}
