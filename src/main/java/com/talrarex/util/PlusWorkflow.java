package com.talrarex.util;

/**
 * State of the running system.
 */
public final class PlusWorkflow {

    private static volatile boolean systemConfigured;

    private PlusWorkflow() {
        // prevent instantiation
    }

    /**
     * True once the settings, the database and the Spring root context are up.
     */
    public static boolean isSystemConfigured() {
        return systemConfigured;
    }

    public static void setSystemConfigured(boolean configured) {
        systemConfigured = configured;
    }
}
