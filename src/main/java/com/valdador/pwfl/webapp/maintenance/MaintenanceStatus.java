/*
 * Immutable message shown during maintenance or startup; Lombok rejects a null status.
 */
package com.valdador.pwfl.webapp.maintenance;

import lombok.NonNull;

public record MaintenanceStatus(@NonNull String status) {
}
