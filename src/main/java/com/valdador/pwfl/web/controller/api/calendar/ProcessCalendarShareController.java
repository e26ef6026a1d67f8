/*
 * Serves REST endpoints under calendar/process/{calendarId}/share that list, add and delete the
 * shares of a process calendar. Each handler first reloads the current User by the name held in
 * UserContext, and every calendar or share service call below is made with that User. The list
 * handler loads all shares, maps them to DTOs and pages them in memory. The add and delete
 * handlers gather audit parameters, call the share service, and store a success or failure audit
 * record on the request under "audit" before they return or rethrow.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.ProcessCalendarService;
import com.valdador.pwfl.calendar.share.ProcessCalendarShare;
import com.valdador.pwfl.calendar.share.ProcessCalendarShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarShareDto;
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
 * Left out of the Swagger API documentation, though it is still mapped as a REST controller.
 */
@Api(hidden = true)
@RestController
@RequestMapping({"calendar/process/{calendarId}/share"})
public class ProcessCalendarShareController {
   // All four collaborators are final and set once by the constructor at the end of the class.
   private final ProcessCalendarShareService processCalendarShareService;
   private final CalendarMapper calendarMapper;
   private final UserService userService;
   private final ProcessCalendarService processCalendarService;

   @GetMapping
   public CountedResult<ProcessCalendarShareDto> getProcessCalendarShares(@PathVariable long calendarId, @RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit) {
      // Reloads the User entity from the user name in the request's UserContext; the calendar
      // lookup and share service take this object.
      User currentUser = this.userService.getUser(UserContext.current().getUser().getUserName());
      // The shares are then fetched by the id of the calendar this lookup returns, not by the raw
      // path value.
      ProcessCalendar calendar = this.processCalendarService.getProcessCalendarForUser(calendarId, currentUser);
      List<ProcessCalendarShareDto> processCalendarShares = this.processCalendarShareService.getProcessCalendarSharesForCalendar(calendar.getId()).stream().map(this.calendarMapper::toProcessCalendarShareDto).toList();
      // Every share is loaded and mapped before paging, so start and limit, either of which may be
      // null, only slice the list already in memory.
      return Paginator.forAll(processCalendarShares).viewPageByOffset(start, limit);
   }

   // Replies 201 Created, with the long returned by the share service as the body.
   @ResponseStatus(HttpStatus.CREATED)
   @PostMapping
   public long addProcessCalendarShare(@PathVariable long calendarId, @RequestBody ProcessCalendarShareDto processCalendarShareDto, HttpServletRequest request) {
      // Starts empty, so a failure before the share's parameters are added yields a failure audit
      // with no parameters.
      AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
      AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_PROCESS_CALENDAR_SHARE);

      try {
         User shareOwner = this.userService.getUser(UserContext.current().getUser().getUserName());
         ProcessCalendarShare processCalendarShare = this.calendarMapper.toProcessCalendarShare(processCalendarShareDto);
         // Overwrites the calendar id of the mapped share with the path value, so the id that is
         // stored and audited is the one in the URL.
         processCalendarShare.setCalendarId(calendarId);
         // Parameters are gathered before the add call, so a failure inside the service still
         // audits the calendar name, user and group. This helper also makes the add path's only
         // calendar lookup for the owner.
         auditParamsBuilder.params(this.paramsFromProcessCalendarShare(processCalendarShare, shareOwner));
         long result = this.processCalendarShareService.addProcessCalendarShare(processCalendarShare, shareOwner);
         // The audit record is only attached to the request here; nothing in this class writes it
         // out.
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
         return result;
      } catch (Exception e) {
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
         throw e;
      }
   }

   @DeleteMapping({"{shareId}"})
   public RestResult deleteProcessCalendarShare(@PathVariable long calendarId, @PathVariable long shareId, HttpServletRequest request) {
      // Seeded with the share and calendar ids from the path before anything can fail, so even a
      // failure audit names them.
      AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder().param("id", shareId).param("calendarId", calendarId);
      AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESS_CALENDAR_SHARE);

      try {
         User shareOwner = this.userService.getUser(UserContext.current().getUser().getUserName());
         // The calendar is looked up for the owner to add its name to the audit; the delete call
         // itself receives only the share id and the owner.
         ProcessCalendar calendar = this.processCalendarService.getProcessCalendarForUser(calendarId, shareOwner);
         auditParamsBuilder.param("calendarName", calendar.getName());
         this.processCalendarShareService.deleteProcessCalendarShare(shareId, shareOwner);
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
         // Reached only when the delete call returned without throwing.
         return new RestResult(true);
      } catch (Exception e) {
         request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
         throw e;
      }
   }

   // Builds the add audit parameters from the calendar id and from the name given by the
   // owner-scoped calendar lookup. It also records the user name and group name taken from the
   // share as mapped from the request body.
   private Map<String, Object> paramsFromProcessCalendarShare(ProcessCalendarShare processCalendarShare, User shareOwner) {
      ProcessCalendar processCalendar = this.processCalendarService.getProcessCalendarForUser(processCalendarShare.getCalendarId(), shareOwner);
      AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder().param("calendarId", processCalendarShare.getCalendarId()).param("calendarName", processCalendar.getName()).param("userName", processCalendarShare.getUserName()).param("groupName", processCalendarShare.getGroupName());
      return auditParamsBuilder.build();
   }

   // Constructor injection: ConstructorProperties names the four parameters in the same order as
   // the fields they fill.
   @ConstructorProperties({"processCalendarShareService", "calendarMapper", "userService", "processCalendarService"})
   @Autowired
   public ProcessCalendarShareController(final ProcessCalendarShareService processCalendarShareService, final CalendarMapper calendarMapper, final UserService userService, final ProcessCalendarService processCalendarService) {
      this.processCalendarShareService = processCalendarShareService;
      this.calendarMapper = calendarMapper;
      this.userService = userService;
      this.processCalendarService = processCalendarService;
   }
}
