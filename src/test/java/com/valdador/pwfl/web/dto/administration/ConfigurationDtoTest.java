/*
 * Checks that the administration DTOs hold secrets in plain text while their entities hold them
 * encrypted: building an entity from a DTO encrypts, and building a DTO from an entity decrypts.
 * It covers the Graph API authentication, the email configuration with its OAuth2 connection, and
 * the OAuth2 client with its connections.
 */
package com.valdador.pwfl.web.dto.administration;

import static org.assertj.core.api.Assertions.assertThat;

import com.talrarex.struts.action.util.DesEncrypter;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;
import com.valdador.pwfl.web.dto.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationDto;
import com.valdador.pwfl.web.dto.administration.email.EmailConfigurationDto;
import com.valdador.pwfl.web.dto.administration.email.OAuth2ClientDto;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationDtoTest extends ApplicationTest {

    @Test
    void showsStoredSecretsDecryptedAndStoresGivenOnesEncrypted() {
        MicrosoftGraphApiAuthentication graph = new MicrosoftGraphApiAuthenticationDto("office", "Office", "user@example.com",
                "client-1", "tenant-1", "Secret-1").toEntity();
        // toEntity stores the secret encrypted, and a DTO built from that entity gives the plain
        // secret back.
        assertThat(graph.getEncryptedClientSecret()).isNotEqualTo("Secret-1");
        assertThat(new MicrosoftGraphApiAuthenticationDto(graph).getClientSecret()).isEqualTo("Secret-1");

        OAuth2Connection connection = new OAuth2Connection();
        connection.setId(7L);
        connection.setName("mailbox");
        EmailConfiguration mailbox = new EmailConfiguration();
        mailbox.setDefaultConfiguration(true);
        mailbox.setUseSSL(true);
        mailbox.setUseStartTLS(false);
        mailbox.setDebug(false);
        mailbox.setBufferedSender(true);
        mailbox.setEmailAuthenticationMethod(EmailAuthenticationMethod.OAUTH2);
        mailbox.setOauth2Connection(connection);
        // Encrypted with DesEncrypter, which the DTO then decrypts, as the next assertion shows.
        mailbox.setEncryptedUserPassword(new DesEncrypter().encrypt("Mail-1"));
        EmailConfigurationDto mailboxDto = new EmailConfigurationDto(mailbox);
        assertThat(mailboxDto.getUserPassword()).isEqualTo("Mail-1");
        // The DTO carries only the id of the OAuth2 connection, 7, not the connection itself.
        assertThat(mailboxDto.getOauth2Connection()).isEqualTo(7L);
        // The entity's bufferedSender appears as the DTO's bufferSender.
        assertThat(mailboxDto.isBufferSender()).isTrue();

        OAuth2Client client = new OAuth2Client();
        client.setEncryptedClientSecret(new DesEncrypter().encrypt("Client-1"));
        client.setConnections(List.of(connection));
        OAuth2ClientDto clientDto = new OAuth2ClientDto(client);
        assertThat(clientDto.getClientSecret()).isEqualTo("Client-1");
        // Each connection becomes its own DTO and keeps its name.
        assertThat(clientDto.getConnections()).singleElement().satisfies(dto -> assertThat(dto.getName()).isEqualTo("mailbox"));
    }
}
