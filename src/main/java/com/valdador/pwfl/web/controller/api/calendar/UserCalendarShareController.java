/*
 * Serves REST endpoints under calendar/user/{calendarId}/share that list, add and delete the
 * shares of a user calendar. Every handler starts by reloading the current User from the name in
 * UserContext and passes that User to the calendar lookup and the share service. Listing maps all
 * shares to DTOs and then pages them in memory. Adding and deleting collect audit parameters, call
 * the share service, and put a success or failure audit record on the request attribute "audit"
 * before returning or rethrowing.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.UserCalendarService;
import com.valdador.pwfl.calendar.share.UserCalendarShare;
import com.valdador.pwfl.calendar.share.UserCalendarShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.calendar.UserCalendarShareDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Hidden from the Swagger API documentation, while still mapped as a REST controller.
 */
@Api(hidden = true)
@RestController
@RequestMapping({"calendar/user/{calendarId}/share"})
public class UserCalendarShareController {
   // Set only by the constructor at the bottom of the class.
   private final UserCalendarShareService userCalendarShareService;
   private final CalendarMapper calendarMapper;
   private final UserService userService;
   private final UserCalendarService userCalendarService;

   @GetMapping
   public CountedResult<UserCalendarShareDto> getUserCalendarShares(@PathVariable long calendarId, @RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit) {
      // The User entity is fetched by the user name in the request's UserContext and used for the
      // lookup that follows.
      User currentUser = this.userService.getUser(UserContext.current().getUser().getUserName());
      // Shares are fetched by the id of the calendar this lookup returns rather than by the path
      // value directly.
      UserCalendar calendar = this.userCalendarService.getUserCalendarForUser(calendarId, currentUser);
      List<UserCalendarShareDto> userCalendarShares = this.userCalendarShareService.getUserCalendarSharesForCalendar(calendar.getId()).stream().map(this.calendarMapper::toUserCalendarShareDto).toList();
      // Paging happens after all shares are loaded and mapped, so start and limit, either possibly
      // null, only cut the list in memory.
      return Paginator.forAll(userCalendarShares).viewPageByOffset(start, limit);
   }

   // Responds with 201 Created, and the long from the share service becomes the response body.
   @ResponseStatus(HttpStatus.CREATED)
   @PostMapping
   public long addUserCalendarShare(@PathVariable long calendarId, @RequestBody UserCalendarShareDto userCalendarShareDto, HttpServletRequest request) {
      // Empty at first, so an exception before the share's parameters are added leaves the failure
      // audit without parameters.
      AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
      AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_USER_CALENDAR_SHARE);

      try {
         User shareOwner = this.userService.getUser(UserContext.current().getUser().getUserName());
         UserCalendarShare userCalendarShare = this.calendarMapper.toUserCalendarShare(userCalendarShareDto);
         // The path's calendar id replaces whatever the mapped share held, so the stored and
         // audited id matches the URL.
         userCalendarShare.setCalendarId(calendarId);
         // Filled before the add call so a service failure is still audited with calendar, user,
         // group and permission details. This helper holds the add path's only calendar lookup for
         // the owner.
         auditParamsBuilder.params(this.paramsFromUserCalendarShare(userCalendarShare, shareOwner));
         long result = this.userCalendarShareService.addUserCalendarShare(userCalendarShare, shareOwner);
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
         return result;
      } catch (Exception e) {
         // Every exception is audited as a failure and rethrown as it is; precise rethrow avoids a
         // throws clause since the try body throws no checked exceptions.
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
         throw e;
      }
   }

   @DeleteMapping({"{shareId}"})
   public RestResult deleteUserCalendarShare(@PathVariable long calendarId, @PathVariable long shareId, HttpServletRequest request) {
      // Holds the path ids from the start, so a failure audit still names the share and the
      // calendar; the calendar name joins only after the lookup succeeds.
      AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder().param("id", shareId).param("calendarId", calendarId);
      AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_USER_CALENDAR_SHARE);

      try {
         User shareOwner = this.userService.getUser(UserContext.current().getUser().getUserName());
         // Fetched for its name in the audit; the share service's delete receives only the share
         // id and the owner.
         UserCalendar calendar = this.userCalendarService.getUserCalendarForUser(calendarId, shareOwner);

         auditParamsBuilder.param("calendarName", calendar.getName());
         this.userCalendarShareService.deleteUserCalendarShare(shareId, shareOwner);
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
         // Returned only once the delete call has finished without an exception.
         return new RestResult(true);
      } catch (Exception e) {
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
         throw e;
      }
   }

   // Builds the add audit parameters from the calendar id and the name from the owner-scoped
   // lookup, plus the target user, the group and the permission level as its enum constant name.
   private Map<String, Object> paramsFromUserCalendarShare(UserCalendarShare userCalendarShare, User shareOwner) {
      UserCalendar userCalendar = this.userCalendarService.getUserCalendarForUser(userCalendarShare.getCalendarId(), shareOwner);
      AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder().param("calendarId", userCalendarShare.getCalendarId()).param("calendarName", userCalendar.getName()).param("userName", userCalendarShare.getUserName()).param("groupName", userCalendarShare.getGroupName()).param("permissionLevel", userCalendarShare.getPermissionLevel().name());
      return auditParamsBuilder.build();
   }

   // Constructor injection, with ConstructorProperties naming the parameters in field order.
   @ConstructorProperties({"userCalendarShareService", "calendarMapper", "userService", "userCalendarService"})
   @Autowired
   public UserCalendarShareController(final UserCalendarShareService userCalendarShareService, final CalendarMapper calendarMapper, final UserService userService, final UserCalendarService userCalendarService) {
      this.userCalendarShareService = userCalendarShareService;
      this.calendarMapper = calendarMapper;
      this.userService = userService;
      this.userCalendarService = userCalendarService;
   }
}
