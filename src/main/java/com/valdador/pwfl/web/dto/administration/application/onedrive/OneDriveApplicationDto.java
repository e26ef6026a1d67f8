/*
 * Flattens a OneDrive application entity into a Lombok-generated bean, replacing the linked
 * authentication object with its id so the result holds only simple values.
 */
package com.valdador.pwfl.web.dto.administration.application.onedrive;

import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OneDriveApplicationDto {

    private String id;

    private String name;

    private boolean defaultConfiguration;

    private String authenticationId;

    private String directoryName;

    /**
     * Copies each entity field directly; entity.getAuthentication() is dereferenced
     * unconditionally, so an entity without an authentication makes this constructor throw a
     * NullPointerException.
     */
    public OneDriveApplicationDto(OneDriveApplication entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.defaultConfiguration = entity.getDefaultConfiguration();
        this.authenticationId = entity.getAuthentication().getId();
        this.directoryName = entity.getDirectoryName();
    }
}
