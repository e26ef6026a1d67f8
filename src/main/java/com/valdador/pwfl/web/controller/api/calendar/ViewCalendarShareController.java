/*
 * Manages who a view calendar is shared with: lists one calendar's shares as a paged result, adds
 * a share and deletes one, always taking the calendar id from the URL path. Each handler looks up
 * the current user and then the calendar through ViewCalendarService for that user before any
 * share is read or changed. Adding and deleting store an audit record under the request attribute
 * "audit" on success and failure and rethrow the exception.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.ViewCalendarService;
import com.valdador.pwfl.calendar.share.ViewCalendarShare;
import com.valdador.pwfl.calendar.share.ViewCalendarShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.calendar.ViewCalendarShareDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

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

@Api(hidden = true)

@RestController
@RequestMapping("calendar/view/{calendarId}/share")
@AllArgsConstructor(onConstructor = @__ (@Autowired))
public class ViewCalendarShareController {
    private final ViewCalendarShareService viewCalendarShareService;
    private final CalendarMapper calendarMapper;
    private final UserService userService;
    private final ViewCalendarService viewCalendarService;

    @GetMapping
    public CountedResult<ViewCalendarShareDto> getViewCalendarShares(
            @PathVariable long calendarId,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit) {

        final User user = userService.getUser(UserContext.current().getUser().getUserName());
        // The returned calendar is discarded; the lookup runs before any share is read, so if it
        // throws for this user and id the request ends there.
        viewCalendarService.getViewCalendarForUser(calendarId, user);
        List<ViewCalendarShareDto> viewCalendarShares = viewCalendarShareService.getViewCalendarSharesForCalendar(calendarId)
                .stream()
                .map(calendarMapper::toViewCalendarShareDto)
                .toList();
        // All shares are loaded and mapped first, then one page is cut out in memory by start
        // offset and limit.
        return Paginator.forAll(viewCalendarShares).viewPageByOffset(start, limit);
    }

    /**
     * Adds a share to the calendar in the path and answers 201 with the new share's id.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public long addViewCalendarShare(@PathVariable long calendarId, @RequestBody ViewCalendarShareDto viewCalendarShareDto, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder =new AuditParamsBuilder();
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_VIEW_CALENDAR_SHARE);
        try {
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            ViewCalendarShare viewCalendarShare = calendarMapper.toViewCalendarShare(viewCalendarShareDto);
            // The path's calendarId replaces any calendar id the mapper took from the DTO.
            viewCalendarShare.setCalendarId(calendarId);
            // Building these params looks the calendar up, so it runs before the add; if that
            // lookup throws, no share is added and the failure audit carries no params.
            auditParamsBuilder.params(paramsFromViewCalendarShare(viewCalendarShare, user));
            long shareId =viewCalendarShareService.addViewCalendarShare(viewCalendarShare, user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return shareId;
        }catch (Exception e){
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }

    }

    /**
     * Deletes the share by its id for the current user; calendarId serves to load the calendar
     * name for the audit.
     */
    @DeleteMapping("{shareId}")
    public RestResult deleteViewCalendarShare(@PathVariable long calendarId, @PathVariable long shareId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", shareId)
                .param("calendarId", calendarId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_VIEW_CALENDAR_SHARE);
        try {
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            ViewCalendar viewCalendar = viewCalendarService.getViewCalendarForUser(calendarId, user);
            auditParamsBuilder.param("calendarName", viewCalendar.getName());
            viewCalendarShareService.deleteViewCalendarShare(shareId, user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Returns the calendar id and name plus the share's userName and groupName, passed through as
     * they are without a "" default.
     */
    private Map<String, Object> paramsFromViewCalendarShare(ViewCalendarShare viewCalendarShare, User user) {
        ViewCalendar viewCalendar = viewCalendarService.getViewCalendarForUser(viewCalendarShare.getCalendarId(), user);
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("calendarId", viewCalendarShare.getCalendarId())
                .param("calendarName", viewCalendar.getName())
                .param("userName", viewCalendarShare.getUserName())
                .param("groupName", viewCalendarShare.getGroupName());
        return auditParamsBuilder.build();
    }
}
