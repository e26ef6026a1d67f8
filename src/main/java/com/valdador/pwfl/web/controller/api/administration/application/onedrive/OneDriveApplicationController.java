/*
 * Handles create, read, update and delete for OneDrive application configurations. Each handler
 * first asserts full administration rights and then does its work inside a Hibernate transaction
 * via TransactionWrapper. Create and update copy a request DTO onto the entity after resolving the
 * referenced Microsoft Graph API authentication; a missing one raises
 * OneDriveApplicationException, which the local handler turns into a 400. Write handlers leave a
 * success or failure audit record in the request attribute "audit", and update adds old;new pairs
 * for each field.
 */
package com.valdador.pwfl.web.controller.api.administration.application.onedrive;

import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationException;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.dto.administration.application.onedrive.EditOneDriveApplicationDto;
import com.valdador.pwfl.web.dto.administration.application.onedrive.NewOneDriveApplicationDto;
import com.valdador.pwfl.web.dto.administration.application.onedrive.OneDriveApplicationDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/applicationManagement/onedrive")
public class OneDriveApplicationController {

    private final static Logger log = LoggerFactory.getLogger(OneDriveApplicationController.class);

    private final OneDriveApplicationService oneDriveApplicationService;
    private final MicrosoftGraphApiAuthenticationService microsoftGraphApiAuthenticationService;
    private final AuthorizationHelper authorizationHelper;
    private final TransactionWrapper transactionWrapper;
    private final MessageHelperBean messageHelperBean;

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    private List<OneDriveApplicationDto> getAll() {
        // The empty callback means a failed rights check on a read records no audit.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Entities are turned into DTOs inside the transaction and sorted by lower-cased name, so
        // "beta" and "Alpha" come out as Alpha, beta.
        return transactionWrapper.doInHibernateTransaction(session -> oneDriveApplicationService
                .getAll("authentication")
                .stream()
                .map(OneDriveApplicationDto::new)
                .sorted(Comparator.comparing(applicationDto -> StringUtils.lowerCase(applicationDto.getName())))
                .collect(Collectors.toList())
        );
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    private OneDriveApplicationDto getById(@PathVariable String id) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return transactionWrapper.doInHibernateTransaction(session -> {
            final OneDriveApplication config =
                    oneDriveApplicationService.get(id, "authentication");
            return new OneDriveApplicationDto(config);
        });
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    private OneDriveApplicationDto create(@RequestBody final NewOneDriveApplicationDto newApplicationDto,
                                          HttpServletRequest request) {

        // Audit params come from the submitted DTO before any check, so a failure record still
        // shows the values that were sent.
        final AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_ONE_DRIVE_APPLICATION)
                .params(new AuditParamsBuilder()
                        .param("id", newApplicationDto.getId())
                        .param("name", newApplicationDto.getName())
                        .param("defaultConfiguration", newApplicationDto.isDefaultConfiguration())
                        .param("authenticationId", newApplicationDto.getAuthenticationId())
                        .param("directoryName", newApplicationDto.getDirectoryName())
                        .build());

        // The callback stores a failure audit for the case where the rights check does not pass.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            final OneDriveApplicationDto createdApplicationDto = transactionWrapper.doInHibernateTransaction(session ->
            {
                OneDriveApplication newApplication = new OneDriveApplication();
                // applyToEntity can throw before save is called, so nothing is stored when the
                // authentication id is unknown.
                applyToEntity(newApplication, newApplicationDto);
                oneDriveApplicationService.save(newApplication);
                return new OneDriveApplicationDto(newApplication);
            });
            // The success audit is set only after the transaction has returned without an
            // exception.
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return createdApplicationDto;
        } catch (Exception e) {
            // Replaces any earlier audit value with a failure and rethrows the exception
            // unchanged, so the exception handler still receives it.
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/{id}")
    @ResponseBody
    private OneDriveApplicationDto update(@PathVariable String id,
                                          @RequestBody final EditOneDriveApplicationDto applicationDto,
                                          HttpServletRequest request) {

        // The params builder is kept so that the field changes found inside the transaction can be
        // added after the initial id param.
        final AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id);
        final AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_ONE_DRIVE_APPLICATION)
                .params(auditParamsBuilder.build());

        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            final OneDriveApplicationDto updatedApplicationDto = transactionWrapper.doInHibernateTransaction(session -> {
                final OneDriveApplication application = oneDriveApplicationService.get(id, "authentication");

                // Each change is recorded by paramChange as "old;new". For example, a name changed
                // from Docs to Files gives "Docs;Files". The old authentication id is read from
                // the entity's current association.
                auditParamsBuilder.param("name", paramChange(application.getName(), applicationDto.getName()))
                        .param("defaultConfiguration", paramChange(application.getDefaultConfiguration(), applicationDto.isDefaultConfiguration()))
                        .param("authenticationId", paramChange(application.getAuthentication().getId(), applicationDto.getAuthenticationId()))
                        .param("directoryName", paramChange(application.getDirectoryName(), applicationDto.getDirectoryName()));
                // Replaces the id-only params given when the builder was created, so both success
                // and failure audits carry the changes.
                auditBuilder.params(auditParamsBuilder.build());

                // The entity loaded from the path id is changed in place and passed to update
                // within the same transaction.
                applyToEntity(application, applicationDto);
                oneDriveApplicationService.update(application);
                return new OneDriveApplicationDto(application);
            });
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return updatedApplicationDto;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    @ResponseBody
    private void delete(@PathVariable String id,
                        HttpServletRequest request) {
        final AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_ONE_DRIVE_APPLICATION)
                .params(new AuditParamsBuilder()
                        .param("id", id)
                        .build());

        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            transactionWrapper.doInHibernateTransaction(session -> {
                // Unlike the reads, this lookup passes only the id.
                final OneDriveApplication config = oneDriveApplicationService.get(id);
                oneDriveApplicationService.delete(config);
            });
            request.setAttribute("audit", auditBuilder.buildSuccess());
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    /**
     * Applies to OneDriveApplicationException thrown from this controller's handlers. It logs the
     * message at info level and returns it as a failed RestResult with status 400. Because the
     * write handlers rethrow after recording their failure audit, that audit attribute is already
     * set when this runs.
     */
    @ExceptionHandler(OneDriveApplicationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleConfigurationException(OneDriveApplicationException e) {
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    /**
     * Resolves the authentication first, so a missing one throws before any field of the entity is
     * touched. The id is copied from the DTO on create.
     */
    private void applyToEntity(OneDriveApplication entity, NewOneDriveApplicationDto dto) {
        MicrosoftGraphApiAuthentication authentication =
                Optional.ofNullable(microsoftGraphApiAuthenticationService.get(dto.getAuthenticationId()))
                        .orElseThrow(
                                () -> new OneDriveApplicationException(messageHelperBean
                                        .getMessage("Nie_znaleziono_konfiguracji_Microsoft_Graph_API", dto.getAuthenticationId())));

        entity.setId(dto.getId());
        entity.setName(dto.getName());
        entity.setDefaultConfiguration(dto.isDefaultConfiguration());
        entity.setDirectoryName(dto.getDirectoryName());
        entity.setAuthentication(authentication);
    }

    /**
     * Works the same as the create variant, except that the id is not copied; the entity keeps the
     * id it was loaded with, taken from the path.
     */
    private void applyToEntity(OneDriveApplication entity, EditOneDriveApplicationDto dto) {
        MicrosoftGraphApiAuthentication authentication =
                Optional.ofNullable(microsoftGraphApiAuthenticationService.get(dto.getAuthenticationId()))
                        .orElseThrow(
                                () -> new OneDriveApplicationException(messageHelperBean
                                        .getMessage("Nie_znaleziono_konfiguracji_Microsoft_Graph_API", dto.getAuthenticationId())));

        entity.setName(dto.getName());
        entity.setDefaultConfiguration(dto.isDefaultConfiguration());
        entity.setDirectoryName(dto.getDirectoryName());
        entity.setAuthentication(authentication);
    }

    /**
     * Null values become empty strings; for example, an old null and a new X give ";X".
     */
    private String paramChange(Object oldValue, Object newValue) {
        return String.format("%s;%s", Objects.toString(oldValue, ""), Objects.toString(newValue, ""));
    }

    /**
     * All five collaborators arrive through this constructor and are held in final fields for the
     * life of the controller.
     */
    @ConstructorProperties({"oneDriveApplicationService", "microsoftGraphApiAuthenticationService",
            "authorizationHelper", "transactionWrapper", "messageHelperBean"})
    @Autowired
    public OneDriveApplicationController(final OneDriveApplicationService oneDriveApplicationService,
                                         final MicrosoftGraphApiAuthenticationService microsoftGraphApiAuthenticationService,
                                         final AuthorizationHelper authorizationHelper,
                                         final TransactionWrapper transactionWrapper,
                                         final MessageHelperBean messageHelperBean) {
        this.oneDriveApplicationService = oneDriveApplicationService;
        this.microsoftGraphApiAuthenticationService = microsoftGraphApiAuthenticationService;
        this.authorizationHelper = authorizationHelper;
        this.transactionWrapper = transactionWrapper;
        this.messageHelperBean = messageHelperBean;
    }
}
