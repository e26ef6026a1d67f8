/*
 * Lombok-generated bean holding the editable fields of a OneDrive application, with getters,
 * setters, constructors and a builder; unlike its sibling DTOs it carries no id.
 */
package com.valdador.pwfl.web.dto.administration.application.onedrive;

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
public class EditOneDriveApplicationDto {

    private String name;

    private boolean defaultConfiguration;

    /**
     * Refers to the linked authentication only by its id string.
     */
    private String authenticationId;

    private String directoryName;
}
