/*
 * Maps a mailbox's incoming and outgoing server settings to pm_email_configuration. It holds both
 * a password and an OAuth2 connection beside the chosen method, plus fields for buffered sending
 * and for copies of sent mail. The password is stored only encrypted and is decrypted on request
 * with DesEncrypter.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.talrarex.struts.action.util.DesEncrypter;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A mailbox that the system reads and sends from; its password is kept encrypted.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_email_configuration")
public class EmailConfiguration {

    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String email;
    private Boolean defaultConfiguration;
    private String mailServer;
    private String smtpMailServer;
    /**
     * A primitive int, so an unset port reads as 0 rather than null, unlike the Boolean flags,
     * which may be null.
     */
    private int smtpPortNumber;
    private String sourceAddress;
    private int timeout;
    private String mailUser;
    private Boolean useSSL;
    private Boolean useStartTLS;
    private String smtpUser;
    private String encryptedUserPassword;
    private Boolean debug;

    /**
     * Stored as the constant's name in a varchar column, so renaming a constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private EmailAuthenticationMethod emailAuthenticationMethod;

    @ManyToOne
    private OAuth2Connection oauth2Connection;

    private Boolean bufferedSender;
    private int maxAttempts;
    private int period;
    private int tryAfter;
    private Boolean sendCopy;
    private String sendCopyRecipients;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private EmailRecipientType sendCopyRecipientsType;

    public String getDecryptedUserPassword() {
        // Decrypts on every call, and a null stored password stays null.
        return encryptedUserPassword == null ? null : new DesEncrypter().decrypt(encryptedUserPassword);
    }
}
