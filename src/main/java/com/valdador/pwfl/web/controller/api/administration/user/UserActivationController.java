/*
 * Admin REST endpoint that activates a user and then attaches that user to a named group in a
 * single request. It checks both parameters first, then checks administration rights. It then
 * calls UserService twice and records an audit result on the request. Any error in the service
 * calls is recorded as a failed audit and rethrown as ServiceException. This controller's own
 * handler turns that exception, and IllegalArgumentException, into an HTTP 400 with a RestResult
 * body.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.google.common.collect.ImmutableMap.of;
import static com.valdador.pwfl.audit.builder.AuditBuilder.getInstance;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_ACTIVATE_USER;
import static org.springframework.http.HttpStatus.BAD_REQUEST;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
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

import org.castor.core.util.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Unlike the LDAP import, this endpoint reports failure through an exception and the handler
 * below. It returns no result object.
 */
@RestController
@RequestMapping("activation")
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Api(value = "User Activation", tags = "users")
public class UserActivationController {

    private static final Logger log = LoggerFactory.getLogger(UserActivationController.class);

    private final AuthorizationHelper authorizationHelper;
    private final UserService userService;
    private final MessageHelperBean messageHelper;

    @ApiOperation(value = "(Admin) Activating user", notes = "Activates user")
    @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 403, message = "Forbidden")})
    @ResponseStatus(HttpStatus.OK)
    @PostMapping
    public void activate(HttpServletRequest request,
                         @ApiParam(value = "Username of the user to be activated", required = true) @RequestParam String username,
                         @ApiParam(value = "Name of the group", required = true) @RequestParam String groupNameToAttach) {
        // Both parameter checks run before the audit builder and the rights check. An empty
        // username or group name therefore fails with no audit entry.
        Assert.notEmpty(username, messageHelper.getMessage("Nie_podano_loginu_uzytkownika"));
        Assert.notEmpty(groupNameToAttach, messageHelper.getMessage("Nie_podano_nazwy_grupy"));

        // The audit is keyed by username under "userId" and also records the group name.
        // ImmutableMap.of throws NullPointerException on a null key or value.
        AuditBuilder builder = getInstance().type(AUDIT_ACTIVATE_USER)
                .params(of("userId", username, "groupToAttach", groupNameToAttach));

        // The callback handed to the rights check writes a failure audit to the request.
        authorizationHelper.assertFullAdministrationRights(() -> builder.buildFailure(request));
        try {
            // Activation happens before the group is attached. If addUserToGroup throws, the
            // activateUser call has already been made when the failure is audited.
            userService.activateUser(username);
            userService.addUserToGroup(username, groupNameToAttach);
            builder.buildSuccess(request);
        } catch (Exception ex) {
            // Every exception from the two service calls is audited as a failure and wrapped,
            // keeping its message and cause. The handler below then maps it to HTTP 400.
            builder.buildFailure(request);
            throw new ServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * The handler applies to exceptions thrown from this controller's handler methods. That covers
     * the wrapped service errors as well as the IllegalArgumentException types named here.
     */
    @ExceptionHandler(value = {ServiceException.class, IllegalArgumentException.class})
    @ResponseStatus(value = BAD_REQUEST)
    @ResponseBody
    public RestResult handleException(Exception e) {
        // Only the message is logged, at info level, and the same message goes back to the client
        // in the RestResult.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }
}
