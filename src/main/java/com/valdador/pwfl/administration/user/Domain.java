/*
 * A persisted LDAP domain in table pm_domain: a generated id, the name, server address and port,
 * SSL and StartTLS flags, the reading account, search base, username template, SPNEGO flag and
 * attribute mapping strings. DomainService looks domains up by id or by name.
 */
package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An LDAP domain whose users sign in here.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_domain")
public class Domain {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * The field is domainName in Java and in queries such as DomainService's lookup, but the
     * column is name and may not be null.
     */
    @Column(name = "name", nullable = false)
    private String domainName;

    private String domainServerAdres;
    private Long domainServerPort;
    /** The account that reads the directory. */
    private String domainUser;
    /** DesEncrypter's encryption of that account's password. */
    private String domainUserPassword;
    private String domainBaseSearch;
    private String usernameTemplate;
    private Boolean domainSpnego;
    private String usernameMapping;
    private String firstnameMapping;
    private String lastnameMapping;
    private String emailMapping;
    private String memberMapping;
    private String memberOfMapping;
    private String userAttributeMapping;
    private String groupAttributeMapping;
    private String numberMapping;
    private Boolean ldapOverSsl;
    private Boolean startTLS;
}
