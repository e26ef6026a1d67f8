/*
 * Converts between a Microsoft Graph API authentication entity and a Lombok-generated bean in both
 * directions. The entity constructor reads every field from an entity. toEntity rebuilds an entity
 * through the entity's own static builder. The DTO's generated builder class is named Builder.
 */
package com.valdador.pwfl.web.dto.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder")
public class MicrosoftGraphApiAuthenticationDto {

    private String id;

    private String name;

    private String userId;

    private String clientId;

    private String tenantId;

    /**
     * The entity constructor fills this from getDecryptedClientSecret rather than from a stored
     * field.
     */
    private String clientSecret;

    /**
     * Copies each field straight from the entity; only the secret goes through a getter that
     * decrypts.
     */
    public MicrosoftGraphApiAuthenticationDto(MicrosoftGraphApiAuthentication authentication) {
        this.id = authentication.getId();
        this.name = authentication.getName();
        this.userId = authentication.getUserId();
        this.clientId = authentication.getClientId();
        this.tenantId = authentication.getTenantId();
        this.clientSecret = authentication.getDecryptedClientSecret();
    }

    /**
     * Creates a fresh entity on every call, carrying the id over unchanged from this DTO together
     * with the other fields.
     */
    public MicrosoftGraphApiAuthentication toEntity() {
        return  MicrosoftGraphApiAuthentication.builder()
                .id(this.id)
                .name(this.name)
                .userId(this.userId)
                .clientId(this.clientId)
                .tenantId(this.tenantId)
                .encryptedClientSecret(this.clientSecret)
                .build();
    }
}
