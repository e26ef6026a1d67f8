/*
 * Holds the fields of the LDAP domain form, with Lombok accessors, and checks that the required
 * ones are present.
 */
package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;

/**
 * The form of an LDAP domain.
 */
@Getter
@Setter
public class DomainForm extends ActionForm {

    private String domainId;
    private String domainName;
    private String domainServer;
    private String domainServerPort;
    private String domainUser;
    /** Blank keeps the stored password. */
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
     * A domain needs a name, a server and a port number.
     */
    public boolean validateSelectedFields() {
        // The port must be 1 to 5 digits and at most 65535, so "389" passes while "65536" and ""
        // fail. The regex runs first, so parseInt only ever sees digits.
        return StringUtils.isNotBlank(domainName) && StringUtils.isNotBlank(domainServer)
                && domainServerPort != null && domainServerPort.matches("\\d{1,5}")
                && Integer.parseInt(domainServerPort) <= 65535;
    }
}
