package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.talrarex.struts.action.util.DesEncrypter;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The credentials of an application registered with Microsoft Graph API; the client secret is
 * kept encrypted.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pm_graph_authentication")
public class MicrosoftGraphApiAuthentication {

    @Id
    private String id;
    private String name;
    private String userId;
    private String clientId;
    private String tenantId;
    private String encryptedClientSecret;

    public String getDecryptedClientSecret() {
        return encryptedClientSecret == null ? null : new DesEncrypter().decrypt(encryptedClientSecret);
    }

    public static class MicrosoftGraphApiAuthenticationBuilder {

        /**
         * Takes the secret in plain text and keeps it encrypted.
         */
        public MicrosoftGraphApiAuthenticationBuilder encryptedClientSecret(String clientSecret) {
            this.encryptedClientSecret = clientSecret == null ? null : new DesEncrypter().encrypt(clientSecret);
            return this;
        }
    }
}
