/*
 * Serves the /systemMessage REST API for listing, creating, editing, deleting, enabling or
 * disabling, marking as read and sanitizing system messages. Each changing endpoint follows one
 * pattern: build an AuditBuilder of the matching type, give the rights check a callback that
 * stores a failure audit, do the work through SystemMessageService, then store a success or
 * failure record under the request attribute "audit" and rethrow any error. SystemMessageMapper
 * converts between DTOs and entities in both directions. The exception handlers at the end turn
 * service errors into RestResult bodies with status 404, 400 or 206.
 */
package com.valdador.pwfl.web.controller.api.administration.systemMessages;

import com.google.common.collect.ImmutableMap;
import com.valdador.plugin.dashboard.web.support.RestResult;
import com.valdador.pwfl.administration.systemMessage.SystemMessage;
import com.valdador.pwfl.administration.systemMessage.SystemMessageNotFoundException;
import com.valdador.pwfl.administration.systemMessage.SystemMessageReadHistoryService;
import com.valdador.pwfl.administration.systemMessage.SystemMessageService;
import com.valdador.pwfl.administration.systemMessage.SystemMessageType;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.administration.systemMessages.SystemMessageDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.SystemMessageMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.beans.ConstructorProperties;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/systemMessage")
@Api(tags = "system messages")
@AllArgsConstructor(onConstructor_ = {@Autowired, @ConstructorProperties(
        {"systemMessageService", "systemMessageReadHistoryService", "authorizationHelper", "systemMessageMapper"})})
public class SystemMessageController {

    private static final Logger log = LoggerFactory.getLogger(SystemMessageController.class);

    private final SystemMessageService systemMessageService;
    private final SystemMessageReadHistoryService systemMessageReadHistoryService;
    private final AuthorizationHelper authorizationHelper;
    private final SystemMessageMapper systemMessageMapper;
    // Used by getAuditParams to print dates in the pattern below; FastDateFormat is thread-safe,
    // so one instance can serve concurrent requests on this controller.
    private final FastDateFormat dateTimeFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @ApiOperation(value = "(Admin) Downloading list of system messages", notes = "Retrieves a list of all system messages")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @ResponseBody
    @GetMapping
    public CountedResult<SystemMessageDto> getSystemMessages(
            @ApiParam(value = "Result number from which results are to be returned", defaultValue = "0") @RequestParam(required = false) Integer start,
            @ApiParam(value = "Number of returned results", defaultValue = "20") @RequestParam(required = false) Integer limit,
            @ApiParam(value = "Sort by", defaultValue = "id") @RequestParam(required = false, defaultValue = "id") String orderBy,
            @ApiParam(value = "Sort direction", defaultValue = "ASC") @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection
    ) {
        // A listing writes no audit, so the callback given to the rights check does nothing.
        authorizationHelper.assertFullAdministrationRights(() -> { });

        // start and limit stay null when omitted and are passed on as they are, so any paging
        // default is left to the service; orderBy falls back to "id" and orderDirection to ASC
        // through the request-param defaults.
        CountedResult<SystemMessage> systemMessages = systemMessageService.getSystemMessages(start, limit, orderBy, orderDirection);
        List<SystemMessageDto> dtos = systemMessages.getData().stream()
                .map(systemMessageMapper::toDto)
                .toList();
        // The total is taken from the service result, not from the size of the mapped list, so a
        // client paging with limit 20 still sees the full count of messages.
        return new CountedResult<>(systemMessages.getTotal(), dtos);
    }

    @ApiOperation(value = "(Admin) Adding new system message", notes = "Adds new system message")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @ResponseBody
    @PostMapping
    public void addSystemMessage(
            @ApiParam(
                    value = "The executed query saves document view for logged-in user. The query is a JSON object with the following fields \n "
                            + " - **message** - message (required) \n " + " - **startDate** - start date (example \"2024-06-12T08:46:00\")\n "
                            + " - **finishDate** - finish date\n " + " - **groupId** - group if (null if for all users)\n "
                            + " - **enabled** - is active\n " + " - **afterLogin** - show only after login", required = true
            )
            @RequestBody SystemMessageDto systemMessageDto, HttpServletRequest request) {
        // The builder exists before the rights check so the callback can produce a failure record
        // from it.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CREATE_SYSTEM_MESSAGE);
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        try {
            SystemMessage systemMessage = systemMessageMapper.toEntity(systemMessageDto);
            // Params are attached before save, so a failure inside save still audits the message
            // content; if toEntity throws, the failure record carries only the type.
            auditBuilder.params(getAuditParams(systemMessage));
            systemMessageService.save(systemMessage);
            request.setAttribute("audit", auditBuilder.buildSuccess());
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // Rethrowing after marking the failure lets the original exception reach the handlers
            // below unchanged.
            throw e;
        }
    }

    @ApiOperation(value = "(Admin) Editing system message", notes = "Edits system message")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @ResponseBody
    @PatchMapping("/update/{id}")
    public SystemMessageDto updateSystemMessage(
            @ApiParam(value = "id of the system message", required = true) @PathVariable Long id,
            @ApiParam(
                    value = "The executed query changes document view for logged-in user. The query is a JSON object with the following fields \n "
                            + " - **message** - message (required) \n " + " - **startDate** - start date (example \"2024-06-12T08:46:00\")\n "
                            + " - **finishDate** - finish date\n " + " - **groupId** - group if (null if for all users)\n "
                            + " - **enabled** - is active\n " + " - **afterLogin** - show only after login", required = true
            )
            @RequestBody SystemMessageDto systemMessageDto, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_SYSTEM_MESSAGE);
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        try {
            // The stored message is read before updateSystemMessage runs, so the audit can pair
            // the stored values with those from the request.
            SystemMessage oldSystemMessage = systemMessageService.get(id);
            SystemMessage updatedSystemMessage = systemMessageMapper.toEntity(systemMessageDto);
            systemMessageService.updateSystemMessage(id, updatedSystemMessage);
            // Params are built only after the update returns, so a failed update is audited with
            // its type alone.
            auditBuilder.params(getUpdateMessageParams(oldSystemMessage, updatedSystemMessage));
            request.setAttribute("audit", auditBuilder.buildSuccess());
            // The reply is built from the entity mapped from the request, not from a fresh read
            // through the service.
            return systemMessageMapper.toDto(updatedSystemMessage);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @ApiOperation(value = "(Admin) Deleting system message", notes = "Deletes system message with given id")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @ResponseBody
    @DeleteMapping("/{id}")
    public void deleteMessage(
            @ApiParam(value = "Id of the system message", required = true) @PathVariable long id,
            HttpServletRequest request
    ) throws SystemMessageNotFoundException {
        // The id is attached up front, so a denied or failed delete still records which message
        // was targeted.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_SYSTEM_MESSAGE)
                .params(ImmutableMap.of("SYSTEM_MESSAGE_ID", id));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        try {
            SystemMessage systemMessage = systemMessageService.get(id);
            // delete takes the entity, so the id is first resolved through get.
            systemMessageService.delete(systemMessage);
            request.setAttribute("audit", auditBuilder.buildSuccess());
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // Java's precise rethrow allows rethrowing the caught Exception while the method
            // declares only SystemMessageNotFoundException, since the try block throws no other
            // checked exception.
            throw e;
        }
    }

    @ApiOperation(hidden = true, value = "")
    @ResponseBody
    @PatchMapping("/{id}")
    private ResponseEntity<?> updateMessageStatus(
            @PathVariable long id,
            @RequestParam boolean enabled,
            HttpServletRequest request
    ) throws SystemMessageNotFoundException {
        // Both the id and the requested flag are audited, e.g. id 7 with enabled false gives
        // SYSTEM_MESSAGE_ID=7 and SYSTEM_MESSAGE_ENABLED=false.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CHANGE_STATUS_SYSTEM_MESSAGE)
                .params(ImmutableMap.of("SYSTEM_MESSAGE_ID", id, "SYSTEM_MESSAGE_ENABLED", enabled));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        try {
            SystemMessage systemMessage = systemMessageService.get(id);
            // Only the enabled flag is changed; the message is otherwise passed back to update as
            // it was loaded.
            systemMessage.setEnabled(enabled);
            systemMessageService.update(systemMessage);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @ApiOperation(hidden = true, value = "")
    @ResponseBody
    @PostMapping("/{messageId}/read")
    public ResponseEntity<?> markMessageAsRead(
            @PathVariable long messageId,
            @RequestParam(required = false) boolean lastMessage,
            HttpServletRequest request
    ) throws SystemMessageNotFoundException {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_READ_SYSTEM_MESSAGE);
        // A LinkedHashMap keeps insertion order: the id first, then the message text.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("SYSTEM_MESSAGE_ID", messageId);
        // The map goes to the builder before the lookup, so a failed lookup still audits the id.
        auditBuilder.params(params);
        try {
            SystemMessage systemMessage = systemMessageService.get(messageId);
            params.put("SYSTEM_MESSAGE", systemMessage.getMessage());
            // After the load the text is added and the map handed to the builder again, so later
            // failures audit both id and text.
            auditBuilder.params(params);
            // The read is recorded against the user name from the current UserContext.
            systemMessageReadHistoryService.markAsRead(systemMessage, UserContext.current().getUser().getUserName());
            if (lastMessage) {
                // getSession() creates a session if there is none; the flag is cleared only when
                // the client marks this as the last message, and an omitted lastMessage binds to
                // false because Spring maps a missing primitive boolean to false.
                request.getSession().removeAttribute("showSystemMessages");
            }
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @ApiOperation(hidden = true, value = "")
    @ResponseBody
    @PostMapping("/sanitize")
    public ResponseEntity<?> sanitizeMessage(@RequestBody String message, @RequestParam SystemMessageType messageType) {
        // Returns whatever the service produces for the given message type with status 200; no
        // audit entry is stored.
        return new ResponseEntity<>(systemMessageService.sanitizeMessage(message, messageType), HttpStatus.OK);
    }

    private Map<String, Object> getUpdateMessageParams(SystemMessage oldSystemMessage, SystemMessage newSystemMessage) {
        // A fresh SimpleDateFormat per call, shadowing the field; SimpleDateFormat holds mutable
        // state, so a local instance is never shared across requests.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Groups are compared by name, so adding a group audits as e.g. "[Admins] > [Admins,
        // Support]".
        List<String> oldGroups = oldSystemMessage.getGroups().stream().map(UserGroup::getName).toList();
        List<String> newGroups = newSystemMessage.getGroups().stream().map(UserGroup::getName).toList();
        return new AuditParamsBuilder()
                .param("SYSTEM_MESSAGE_ID", oldSystemMessage.getId())
                .param("SYSTEM_MESSAGE", formatChange(oldSystemMessage.getMessage(), newSystemMessage.getMessage()))
                .param("SYSTEM_MESSAGE_START_DATE", formatChange(
                        (oldSystemMessage.getStartDate() != null) ? dateTimeFormatter.format(oldSystemMessage.getStartDate()) : "",
                        (newSystemMessage.getStartDate() != null) ? dateTimeFormatter.format(newSystemMessage.getStartDate()) : ""
                ))
                .param("SYSTEM_MESSAGE_FINISH_DATE", formatChange(
                        (oldSystemMessage.getFinishDate() != null) ? dateTimeFormatter.format(oldSystemMessage.getFinishDate()) : "",
                        (newSystemMessage.getFinishDate() != null) ? dateTimeFormatter.format(newSystemMessage.getFinishDate()) : ""
                ))
                .param("SYSTEM_MESSAGE_GROUP", formatChange(oldGroups, newGroups))
                .param("SYSTEM_MESSAGE_ENABLED", formatChange(oldSystemMessage.isEnabled(), newSystemMessage.isEnabled()))
                .param("SYSTEM_MESSAGE_AFTER_LOGIN", formatChange(oldSystemMessage.isAfterLogin(), newSystemMessage.isAfterLogin()))
                .build();
    }

    private String formatChange(Object oldValue, Object newValue) {
        // Objects.toString maps null to "", so a null old text and a new text "Hello" give " >
        // Hello".
        return String.format("%s > %s", Objects.toString(oldValue, ""), Objects.toString(newValue, ""));
    }

    @ExceptionHandler(SystemMessageNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public @ResponseBody RestResult handleNotFoundException(Exception e) {
        // Logged at info, then returned as a failed RestResult with status 404.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public @ResponseBody RestResult handleServiceException(ServiceException e) {
        // A ServiceException becomes status 400 with its message in the RestResult.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(EmptyPropertyException.class)
    @ResponseStatus(HttpStatus.PARTIAL_CONTENT)
    public @ResponseBody RestResult handleEmptyPropertyException(EmptyPropertyException e) {
        // An EmptyPropertyException answers 206 Partial Content with the same body shape as the
        // other handlers.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    private Map<String, Object> getAuditParams(SystemMessage systemMessage) {
        // Same keys as the update audit except the id, but with single values instead of "old >
        // new" strings; the groups stay a list of names rather than a formatted string.
        List<String> groups = systemMessage.getGroups().stream().map(UserGroup::getName).toList();
        Map<String, Object> params = new LinkedHashMap<>();
        // A null message text is stored as "", the same way null dates are handled below.
        params.put("SYSTEM_MESSAGE", Objects.toString(systemMessage.getMessage(), ""));
        params.put(
                "SYSTEM_MESSAGE_START_DATE",
                (systemMessage.getStartDate() != null) ? dateTimeFormatter.format(systemMessage.getStartDate()) : ""
        );
        params.put(
                "SYSTEM_MESSAGE_FINISH_DATE",
                (systemMessage.getFinishDate() != null) ? dateTimeFormatter.format(systemMessage.getFinishDate()) : ""
        );
        params.put("SYSTEM_MESSAGE_GROUP", groups);
        params.put("SYSTEM_MESSAGE_ENABLED", systemMessage.isEnabled());
        params.put("SYSTEM_MESSAGE_AFTER_LOGIN", systemMessage.isAfterLogin());
        return params;
    }

}
