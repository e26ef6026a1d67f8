/*
 * Lombok-generated bean for the fields of a new OneDrive application, including its id; it refers
 * to the authentication only by id and has no conversion to or from the entity.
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
public class NewOneDriveApplicationDto {

    private String id;

    private String name;

    private boolean defaultConfiguration;

    private String authenticationId;

    private String directoryName;
}
