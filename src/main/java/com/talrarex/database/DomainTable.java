/*
 * Holds the connection settings and attribute mappings of one domain, filled by
 * DBManagement.queryDomains and written back by changeDomain.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A row of the domain table: an LDAP server whose users sign in here.
 */
@Getter
@Setter
@NoArgsConstructor
public class DomainTable {

    /**
     * Kept as a string; changeDomain parses it with Long.valueOf, so it must be numeric by then.
     */
    private String id;
    private String domainName;
    private String domainServerAdres;
    /**
     * Boxed, so a domain with no port in the database reads as null rather than 0.
     */
    private Long domainServerPort;
    private String domainUser;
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

    /**
     * Sets only the first nine columns; the mappings, ldapOverSsl and startTLS stay null until
     * their setters run, as queryDomains calls them for each row.
     */
    public DomainTable(String id, String domainName, String domainServerAdres, Long domainServerPort, String domainUser,
                       String domainUserPassword, String domainBaseSearch, String usernameTemplate, Boolean domainSpnego) {
        this.id = id;
        this.domainName = domainName;
        this.domainServerAdres = domainServerAdres;
        this.domainServerPort = domainServerPort;
        this.domainUser = domainUser;
        this.domainUserPassword = domainUserPassword;
        this.domainBaseSearch = domainBaseSearch;
        this.usernameTemplate = usernameTemplate;
        this.domainSpnego = domainSpnego;
    }
}
