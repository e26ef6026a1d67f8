package com.valdador.pwfl.maintenance;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import lombok.experimental.UtilityClass;

/**
 * Maintenance mode, set by the system parameter MAINTENANCE_MODE.
 */
@UtilityClass
public class MaintenanceMode {

    public enum Status {
        DISABLED,
        /** Users who are signed in keep working. */
        ENABLED_SOFT,
        /** Only administrators keep working. */
        ENABLED_HARD
    }

    public static Status status() {
        return Status.valueOf(SystemProperties.getString(DefinedSystemParameter.MAINTENANCE_MODE));
    }
}
