/*
 * Maps an authorised account to pm_oauth2_connection. Its client field holds the link that
 * OAuth2Client.connections lists, so setting it is what ties the two together.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An account authorised through an OAuth2 client.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_oauth2_connection")
public class OAuth2Connection {

    @Id
    @GeneratedValue
    private Long id;
    private String name;

    @ManyToOne
    private OAuth2Client client;
}
