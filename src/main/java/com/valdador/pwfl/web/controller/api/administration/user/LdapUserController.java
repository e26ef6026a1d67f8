/*
 * Admin REST endpoint that imports users from a directory into an existing domain and reports the
 * outcome as a RestResult. The request body supplies the domain id, the base DN, a filter, the
 * default group names and three flags that are passed through to LDAPManager. An audit entry is
 * set on the request under the "audit" attribute on every path after the domain is resolved.
 * Failures inside the import become a false RestResult, not an HTTP error. Validation and rights
 * failures before the import are thrown instead.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.google.common.collect.ImmutableMap.of;
import static com.valdador.pwfl.audit.builder.AuditBuilder.getInstance;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_IMPORT_USER_FROM_LDAP;
import static java.util.Optional.ofNullable;

import com.talrarex.ldap.LDAPManager;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The constructor is generated by Lombok and injected by Spring, so the three final fields below
 * are its only dependencies.
 */
@RestController
@Api(value = "LDAP User Administration", tags = "users")
@RequestMapping("users/ldap")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class LdapUserController {

    private static final Logger log = LoggerFactory.getLogger(LdapUserController.class);

    private final DomainService domainService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @ApiOperation(value = "(Admin) Importing users from ldap", notes = "Imports users from ldap")
    @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 403, message = "Forbidden")})
    @ResponseBody
    @PostMapping("import")
    public RestResult importUsersFromLdap(HttpServletRequest request,
                                          @ApiParam(value = "The executed query imports users from ldap. The query is a JSON object with the following fields \n"
                                                  + "          - **domainId** - id of the domain\n"
                                                  + "          - **dnPath** - base dn\n"
                                                  + "          - **importFilter** - import filter\n"
                                                  + "          - **defaultGroupNames** - group names which users will be added to, that cannot be assigned to another group, taking into account the configuration in the fields below\n"
                                                  + "          - **addToDefaultGroup** - users will be added to the specified default group\n"
                                                  + "          - **addToLdapGroup** - users will be added to the groups, that are assigned in the ldap\n"
                                                  + "          - **createNotExistingGroups** - (if addToLdapGroup = true) Non-existent groups in the system, that users have assigned in LDAP, will be created. If the option is not selected, the user will be added to the default group if there is no group in the system.",
                                                  required = true) @RequestBody ImportLdapUsersDto importLdapUsersDto) {

        // Spring's Assert throws IllegalArgumentException here, before any audit builder exists,
        // so a missing id produces no audit entry.
        Assert.notNull(importLdapUsersDto.getDomainId(), messageHelper.getMessage("Nie_podano_id_domeny"));

        // getDomain may return null for an unknown id; that case becomes a ServiceException
        // carrying the id. It is thrown outside the try block below, so the caller gets an
        // exception rather than a RestResult.
        Domain domain = ofNullable(domainService.getDomain(importLdapUsersDto.getDomainId())).orElseThrow(() ->
                new ServiceException(messageHelper.getMessage("Domena_o_podanym_id_nie_istnieje", importLdapUsersDto.getDomainId())));

        // The domain name recorded in the audit comes from the resolved Domain, which is why the
        // builder is created only after the lookup succeeds.
        AuditBuilder builder = getInstance()
                .type(AUDIT_IMPORT_USER_FROM_LDAP)
                .params(of("domainName", domain.getDomainName()));

        // The rights check comes after the domain lookup, so an unknown domain is reported even to
        // callers without rights. The callback given to the check stores a failure audit on the
        // request.
        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", builder.buildFailure()));

        // The default group name comes from a message key and is used when the request names no
        // groups, whether the list is null or empty.
        String groupNames = messageHelper.getMessage("Uzytkownicy_domenowi");

        if (importLdapUsersDto.getDefaultGroupNames() != null && !importLdapUsersDto.getDefaultGroupNames().isEmpty()) {
            // Several names are joined into one semicolon-separated string, e.g. ["Sales",
            // "Support"] becomes "Sales;Support".
            groupNames = String.join(";", importLdapUsersDto.getDefaultGroupNames());
        }
        try {
            // The three flags from the body are passed in the same order as the fields in the API
            // description. The remaining three trailing arguments are fixed constants and do not
            // come from the request.
            LDAPManager.addUsersFromLdap(domain.getDomainName(), importLdapUsersDto.getDnPath(), importLdapUsersDto.getImportFilter(), groupNames,
                    importLdapUsersDto.isAddToDefaultGroup(), importLdapUsersDto.isAddToLdapGroup(), importLdapUsersDto.isCreateNotExistingGroups(), false, "admin", "");
            // The success audit is set only after the import call returns without throwing.
            request.setAttribute("audit", builder.buildSuccess());
            return new RestResult(true, messageHelper.getMessage("ldapImport.admin.success"));
        } catch (TooManyUsersException ex) {
            // A license limit on the number of users ends the import with a failure audit. This
            // catch sits before the general one so that it gets its own message.
            request.setAttribute("audit", builder.buildFailure());
            log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej " + LicenseAccessor.getInstance().getMaxUsers());
            // The user-facing text is the translated message followed by a space and the license
            // maximum, e.g. "... 50" when the license allows 50 users.
            return new RestResult(false, messageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " " + LicenseAccessor.getInstance().getMaxUsers());
        } catch (Exception ex) {
            // Any other error is logged with its stack trace, while the caller gets only a generic
            // translated error message.
            request.setAttribute("audit", builder.buildFailure());
            log.error(ex.getMessage(), ex);
            return new RestResult(false, messageHelper.getMessage("ldapImport.admin.error"));
        }
    }

}
