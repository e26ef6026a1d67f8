/*
 * Maps an OAuth2 client registration, with its endpoints and scope, to pm_oauth2_client. The
 * client secret is kept encrypted and decrypted on request.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.talrarex.struts.action.util.DesEncrypter;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An OAuth2 client registration of the system, whose secret is kept encrypted.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_oauth2_client")
public class OAuth2Client {

    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String clientId;
    private String encryptedClientSecret;
    private String scope;
    private String authorizationUrl;
    private String tokenUrl;
    private String redirectUrl;

    /**
     * Stored by constant name as text, so the constants' names must stay as they are in existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private OAuth2AuthenticationMethod authenticationMethod;

    /**
     * This is the inverse side of OAuth2Connection.client: the link is stored from the connection,
     * so adding to this list alone saves nothing.
     */
    @OneToMany(mappedBy = "client")
    private List<OAuth2Connection> connections = new ArrayList<>();

    public String getDecryptedClientSecret() {
        // A null secret stays null; otherwise DesEncrypter decrypts the stored text on each call.
        return encryptedClientSecret == null ? null : new DesEncrypter().decrypt(encryptedClientSecret);
    }
}
