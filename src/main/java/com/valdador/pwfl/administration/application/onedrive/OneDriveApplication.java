/*
 * Maps a OneDrive folder configuration to pm_onedrive_application, tied to exactly one set of
 * Graph API credentials.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A OneDrive folder that the system uses through Microsoft Graph API credentials.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_onedrive_application")
public class OneDriveApplication {

    /**
     * The id is not generated: the caller supplies it, and the service refuses a blank or already
     * stored one when saving.
     */
    @Id
    private String id;
    private String name;
    private Boolean defaultConfiguration;
    private String directoryName;

    /**
     * Loaded lazily, so using it after the session closes needs it fetched first, for example by
     * passing "authentication" in the service's fetch names.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private MicrosoftGraphApiAuthentication authentication;
}
