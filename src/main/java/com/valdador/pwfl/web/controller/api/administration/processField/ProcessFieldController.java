/*
 * Serves the REST endpoints under /processField that read and save the fields chosen for a process
 * definition, optionally narrowed to one activity. A read checks search access for the process,
 * loads fields from ProcessFieldService and adds to each one its XPDL data field name and a
 * translation for the current locale. A save requires full administration rights, converts DTOs to
 * entities and delegates to the service. It then writes an audit entry listing the saved, updated
 * and deleted variable ids, or a failure entry if the save throws. The local handler turns both
 * permission exceptions into a 403 RestResult.
 */
package com.valdador.pwfl.web.controller.api.administration.processField;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.processField.DefaultProcessFieldsStatus;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.web.dto.administration.processField.ProcessFieldDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/processField")
@Api(value = "Process Field Administration", tags = "process field")
public class ProcessFieldController {

    /**
     * Used only by the permission handler, to log refused requests at info level.
     */
    private final static Logger log = LoggerFactory.getLogger(ProcessFieldController.class);

    /**
     * Collaborators are set once by the constructor and shared across requests, so the controller
     * keeps no per-request state.
     */
    private final ProcessFieldService processFieldService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @ApiOperation(value = "Get process fields", notes = "Returns a list of process fields for given process definition ID and optional activity definition ID")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful retrieval of process fields"),
            @ApiResponse(code = 403, message = "No permission to process")})
    @GetMapping
    public List<ProcessFieldDto> getProcessFields(@ApiParam(value = "Process Definition ID", required = true) @RequestParam String processDefId,
                                                  @ApiParam(value = "Activity Definition ID") @RequestParam(required = false) String activityDefId)
            throws NoPermissionToProcessException {
        // Access is checked before anything is loaded; the exception is answered with 403 by
        // handleNoRightsException below.
        if (!authorizationHelper.hasSearchProcessAccess(processDefId)) {
            throw new NoPermissionToProcessException(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        }

        // An absent activityDefId reaches the service as null.
        List<ProcessField> processFields = processFieldService.getProcessFields(processDefId, activityDefId);

        // The DTOs keep the order in which the service returned the entities.
        return getTranslatedDto(processDefId, processFields);
    }

    @ApiOperation(value = "Save process fields", notes = "Saves process fields changes for given process definition and optional activity definition")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful save of process fields"),
            @ApiResponse(code = 403, message = "Not full rights")})
    @PostMapping
    public DefaultProcessFieldsStatus saveProcessFields(HttpServletRequest request,
                                                        @ApiParam(value = "List of Process Fields DTO", required = true) @RequestBody List<ProcessFieldDto> processFieldDtos,
                                                        @ApiParam(value = "Process Definition ID", required = true) @RequestParam String processDefId,
                                                        @ApiParam(value = "Activity Definition ID") @RequestParam(required = false) String activityDefId) {
        // The audit type is fixed up front because the rights check and the save outcome are both
        // recorded on this one builder: a null, empty or whitespace-only activityDefId gives the
        // process-fields type, and any other value gives the task-fields type.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(StringUtils.isBlank(activityDefId)
                        ? AuditTypes.AUDIT_CHANGE_SELECTED_PROCESS_FIELDS
                        : AuditTypes.AUDIT_CHANGE_SELECTED_TASK_FIELDS);
        // Hands the rights check a callback that writes a failure entry on the prepared builder.
        authorizationHelper.assertFullAdministrationRights(() -> {
            auditBuilder.buildFailure(request);
        });

        // Conversion runs before the try block, so an exception thrown by toEntity propagates
        // without a failure audit entry.
        List<ProcessField> processFields = processFieldDtos.stream()
                .map(ProcessFieldDto::toEntity)
                .collect(Collectors.toList());

        try {
            // The returned status splits the outcome into saved, updated and deleted field lists,
            // which feed the audit and also form the response body.
            DefaultProcessFieldsStatus fields = processFieldService
                    .saveProcessFields(processFields, processDefId, activityDefId);

            Map<String, Object> auditParams = new HashMap<>();
            // Each list becomes one comma-separated string of variable ids: fields v1 and v2 give
            // "v1, v2", and an empty list gives an empty string, so all three keys are always
            // present.
            auditParams.put("saved", fields.getSavedFields().stream()
                    .map(ProcessField::getVariableId)
                    .collect(Collectors.joining(", ")));
            auditParams.put("updated", fields.getUpdatedFields().stream()
                    .map(ProcessField::getVariableId)
                    .collect(Collectors.joining(", ")));
            auditParams.put("deleted", fields.getDeletedFields().stream()
                    .map(ProcessField::getVariableId)
                    .collect(Collectors.joining(", ")));
            auditParams.put("processDefId", processDefId);
            // The activity id is recorded only for task-level changes, matching the audit type
            // chosen above.
            if (StringUtils.isNotBlank(activityDefId)) {
                auditParams.put("activityDefId", activityDefId);
            }

            auditBuilder.params(auditParams).buildSuccess(request);
            return fields;
        } catch (Exception e) {
            // Any exception from the save or from building the success entry is audited as a
            // failure and rethrown unchanged. No throws clause is needed because the try block
            // throws only unchecked exceptions, which Java's precise rethrow allows.
            auditBuilder.buildFailure(request);
            throw e;
        }

    }

    private List<ProcessFieldDto> getTranslatedDto(String processDefId, List<ProcessField> processFields) {

        // The package and the translator are created once per call and reused for every field; the
        // translator uses the locale Spring resolved for the current request.
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());

        return processFields.stream()
                .map(processField -> {
                    ProcessFieldDto processFieldDto = new ProcessFieldDto(processField);
                    // The display name is read from the XPDL data field whose id equals the stored
                    // variable id, inside this definition's workflow process.
                    String variableName = processPackage
                            .getWorkflowProcess(processDefId)
                            .getDataField(processField.getVariableId())
                            .getName();
                    processFieldDto.setVariableName(variableName);

                    // The translation key is built from the package id, the process id and the
                    // variable id, and the raw data field name is passed as the default text.
                    String translationKey = XpdlKey.forPackage(processPackage.getId())
                            .forProcess(processDefId)
                            .forDataField(processField.getVariableId())
                            .getKey();
                    String translatedName = translator.getStringWithDefault(translationKey, variableName);
                    processFieldDto.setTranslatedVariableName(translatedName);

                    return processFieldDto;
                })
                .collect(Collectors.toList());
    }

    /**
     * Handles both permission exceptions from this controller's endpoints. It logs the
     * no-permission message and answers 403 with an unsuccessful RestResult carrying the same
     * localized text.
     */
    @ExceptionHandler({NotFullRightsException.class, NoPermissionToProcessException.class})
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNoRightsException(Exception e) {
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

    @Autowired
    @ConstructorProperties({"processFieldService", "authorizationHelper", "messageHelper"})
    public ProcessFieldController(final ProcessFieldService processFieldService,
                                  final AuthorizationHelper authorizationHelper,
                                  final MessageHelperBean messageHelper) {
        this.processFieldService = processFieldService;
        this.authorizationHelper = authorizationHelper;
        this.messageHelper = messageHelper;
    }
}
