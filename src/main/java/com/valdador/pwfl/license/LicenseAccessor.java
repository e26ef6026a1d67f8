package com.valdador.pwfl.license;

/**
 * Limits of the installed licence. No licence is installed in this system, so it allows no users
 * beyond those there are.
 */
public final class LicenseAccessor {

    private static final LicenseAccessor INSTANCE = new LicenseAccessor();

    private LicenseAccessor() {
    }

    public static LicenseAccessor getInstance() {
        return INSTANCE;
    }

    public int getMaxUsers() {
        return 0;
    }
}
