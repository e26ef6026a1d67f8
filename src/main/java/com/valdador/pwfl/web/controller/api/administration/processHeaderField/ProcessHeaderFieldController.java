/*
 * Serves the endpoints under /processHeaderFields that list header field types, read a process
 * definition's header fields and save changes to them. A read requires search access to the
 * process and returns DTOs sorted by position, while listing types and saving require full
 * administration rights. A save converts DTOs to entities and delegates to
 * ProcessHeaderFieldService. It then writes an audit entry naming the saved, updated and deleted
 * fields by their localized type labels, or a failure entry if the save throws. The local handler
 * turns both permission exceptions into a 403 RestResult.
 */
package com.valdador.pwfl.web.controller.api.administration.processHeaderField;

import com.valdador.pwfl.administration.processHeaderField.DefaultProcessHeaderFieldsStatus;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.web.dto.administration.processHeaderField.ProcessHeaderFieldDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = {"/processHeaderFields"})
public class ProcessHeaderFieldController {

    // Used only by the permission handler, to log refused requests.
    private final static Logger log = LoggerFactory.getLogger(ProcessHeaderFieldController.class);

    private final ProcessHeaderFieldService processHeaderFieldService;
    private final MessageHelperBean messageHelper;
    private final AuthorizationHelper authorizationHelper;

    @RequestMapping(value = {"types"}, method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessHeaderFieldType> getTypes() {
        // The empty callback means a rights check on this read-only endpoint records no audit
        // entry.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return processHeaderFieldService.getProcessHeaderFieldTypes();
    }

    // This mapping has no method restriction, so it takes requests to the base path other than
    // POST; Spring routes POST to the more specific save mapping.
    @RequestMapping
    @ResponseBody
    public List<ProcessHeaderFieldDto> getProcessHeaderFieldsForProcessDefinitionId(@RequestParam String processDefId) throws NoPermissionToProcessException {
        if (!authorizationHelper.hasSearchProcessAccess(processDefId)) {
            throw new NoPermissionToProcessException(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        }
        // Entities are converted first and then sorted ascending by position, so the response
        // order does not depend on the service's order; for example, positions 3, 1, 2 come back
        // as 1, 2, 3.
        return processHeaderFieldService.getProcessHeaderFields(processDefId).stream().map(ProcessHeaderFieldDto::toDto)
                .sorted(Comparator.comparing(ProcessHeaderFieldDto::getPosition)).collect(Collectors.toList());
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public DefaultProcessHeaderFieldsStatus saveProcesHeaderFields(HttpServletRequest request, @RequestBody List<ProcessHeaderFieldDto> processHeaderFieldDtos,
                                                                   @RequestParam String processDefId) {
        // Header fields have no activity level, so one audit type serves every save, and the
        // rights check and the save outcome share this builder.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CHANGE_SELECTED_PROCESS_HEADER_FIELDS);
        authorizationHelper.assertFullAdministrationRights(() -> {
            auditBuilder.buildFailure(request);
        });

        // Conversion runs before the try block, so an exception from toEntity propagates without a
        // failure audit entry.
        List<ProcessHeaderField> processHeaderFields = processHeaderFieldDtos.stream()
                .map(ProcessHeaderFieldDto::toEntity)
                .collect(Collectors.toList());

        try {
            DefaultProcessHeaderFieldsStatus fields = processHeaderFieldService.saveProcessHeaderFields(processHeaderFields, processDefId);

            // The audit names fields by the localized label of their type rather than by an id. A
            // field of type T is looked up under the message key PROCESS_HEADER_FIELD_TYPE_T, and
            // the labels are joined with ", ", so an empty list gives an empty string.
            String savedFieldsIds = fields.getSavedFields().stream()
                  .map(processHeaderField -> messageHelper.getMessage("PROCESS_HEADER_FIELD_TYPE_" + processHeaderField.getType()))
                  .collect(Collectors.joining(", "));
            String updatedFieldsIds = fields.getUpdatedFields().stream()
                  .map(processHeaderField -> messageHelper.getMessage("PROCESS_HEADER_FIELD_TYPE_" + processHeaderField.getType()))
                  .collect(Collectors.joining(", "));
            String deletedFieldsIds = fields.getDeletedFields().stream()
                  .map(processHeaderField -> messageHelper.getMessage("PROCESS_HEADER_FIELD_TYPE_" + processHeaderField.getType()))
                  .collect(Collectors.joining(", "));

            Map<String, Object> auditParams = new HashMap<>();
            auditParams.put("saved", savedFieldsIds);
            auditParams.put("updated", updatedFieldsIds);
            auditParams.put("deleted", deletedFieldsIds);
            // Unlike the process-field audit, no activity id is recorded here.
            auditParams.put("processDefId", processDefId);
            auditBuilder.params(auditParams).buildSuccess(request);
            return fields;
        } catch (Exception e) {
            // Failures of the save or of the success entry are audited and rethrown unchanged;
            // only unchecked exceptions can reach this point, so no throws clause is needed.
            auditBuilder.buildFailure(request);
            throw e;
        }

    }

    // Returns 403 with an unsuccessful RestResult and the localized no-permission text for both
    // permission exceptions, and logs that text at info level.
    @ExceptionHandler({NotFullRightsException.class, NoPermissionToProcessException.class})
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNoRightsException(Exception e) {
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

    // Constructor injection; @ConstructorProperties names the parameters for tools that bind by
    // property name.
    @Autowired
    @ConstructorProperties({"processHeaderFieldService", "messageHelper", "authorizationHelper"})
    public ProcessHeaderFieldController(final ProcessHeaderFieldService processHeaderFieldService, final MessageHelperBean messageHelper,
            final AuthorizationHelper authorizationHelper) {
        this.processHeaderFieldService = processHeaderFieldService;
        this.messageHelper = messageHelper;
        this.authorizationHelper = authorizationHelper;
    }
}
