/*
 * Exposes REST endpoints under calendar/external for creating, updating, deleting and syncing
 * external calendars, and for reading a calendar's events in a time window. Most handlers resolve
 * the current user by name through UserService, convert DTOs with CalendarMapper and hand the work
 * to ExternalCalendarService. The create, update, delete and sync handlers also build an audit
 * record and store it on the request under "audit". That record is marked as a success, or as a
 * failure when anything throws, and in the failure case the exception is rethrown afterwards.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.ExternalCalendarService;
import com.valdador.pwfl.web.dto.calendar.ExternalCalendarDto;
import com.valdador.pwfl.web.dto.calendar.event.ExternalCalendarEventDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.beans.ConstructorProperties;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * External Calendar REST controller.
 *
 * <p>
 * A controller used to provide an ability to manage {@link
 * ExternalCalendar} through
 * REST API
 *
 */
@RestController
@RequestMapping("calendar/external")
@Api(hidden = true)
public class ExternalCalendarController {

    private static final Logger log = LoggerFactory.getLogger(ExternalCalendarController.class);
    /**
     * Injected through the constructor, it performs the calendar operations and event lookups that
     * every handler delegates to.
     */
    private final ExternalCalendarService externalCalendarService;
    private final UserService userService;
    private final CalendarMapper calendarMapper;

    /**
     * Create a new external calendar.
     *
     * @param externalCalendarDto new external calendar
     * @return created external calendar
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public ExternalCalendarDto createExternalCalendar(@RequestBody ExternalCalendarDto externalCalendarDto,
                                                      HttpServletRequest request) {
        // The audit type is fixed before the try block, so the catch block can still record a
        // typed failure even when the error happens before any parameters are collected.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_EXTERNAL_CALENDAR);

        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();

        try {
            // The owner is always the logged-in user, looked up by the name held in UserContext.
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            ExternalCalendar externalCalendar = calendarMapper.toExternalCalendar(externalCalendarDto);

            // Owner is set after mapping, so it comes from the current user rather than from the
            // request body.
            externalCalendar.setOwner(user);
            // The requested name, color and url are added to the audit parameters before the
            // service call, so a failure audit still shows what was asked for. The created
            // calendar's values are added again after success.
            auditParamsBuilder.params(paramsFromExternalCalendar(externalCalendar));

            ExternalCalendar createdCalendar = externalCalendarService.createExternalCalendar(externalCalendar);
            auditParamsBuilder.params(paramsFromExternalCalendar(createdCalendar));

            // Only a success record is stored on the request here, and this method never reads it
            // back.
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());

            return calendarMapper.toExternalCalendarDto(createdCalendar);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());

            // Rethrowing passes the original error to the caller after the failure audit is
            // stored. No throws clause is needed because precise rethrow lets only unchecked
            // exceptions reach this point.
            throw e;
        }
    }

    /**
     * Update an existing external calendar.
     *
     * @param id                  id of the external calendar to update
     * @param externalCalendarDto updated external calendar
     * @return updated existing external calendar
     */
    @PatchMapping("{id}")
    public ExternalCalendarDto updateExternalCalendar(@PathVariable Long id,
                                                      @RequestBody ExternalCalendarDto externalCalendarDto,
                                                      HttpServletRequest request) {

        // The id is recorded first, so both success and failure audits name the target calendar.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id);

        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_EXTERNAL_CALENDAR);

        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            ExternalCalendar externalCalendar = calendarMapper.toExternalCalendar(externalCalendarDto);

            externalCalendar.setOwner(user);

            auditParamsBuilder.params(paramsFromExternalCalendar(externalCalendar));

            // The stored calendar is read for this user before the update runs, so the audit can
            // pair each old name, color and url with its updated value.
            ExternalCalendar oldExternalCalendar = externalCalendarService.getExternalCalendarForUser(id, user);
            ExternalCalendar updatedCalendar = externalCalendarService.updateExternalCalendar(id, externalCalendar);

            // The two-argument overload replaces the single-value entries added earlier with
            // old/new pairs for the same three fields.
            auditParamsBuilder.params(paramsFromExternalCalendar(oldExternalCalendar, updatedCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());

            return calendarMapper.toExternalCalendarDto(updatedCalendar);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());

            throw e;
        }
    }

    /**
     * Delete an existing external calendar.
     *
     * @param id id of the external calendar to delete
     * @return operation status
     */
    @DeleteMapping("{id}")
    public RestResult deleteExternalCalendar(@PathVariable Long id, HttpServletRequest request) {
        // The delete audit carries only the id and is fully built before the try block, so the
        // success and failure records differ only in outcome.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_EXTERNAL_CALENDAR)
                .params(new AuditParamsBuilder()
                        .param("id", id)
                        .build());


        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // RestResult(true) is returned only if this call completes without throwing; any
            // exception skips straight to the failure audit.
            externalCalendarService.deleteExternalCalendar(id, user);

            request.setAttribute("audit", auditBuilder.buildSuccess());

            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());

            throw e;
        }
    }

    /**
     * Get events for external calendar for selected interval.
     *
     * @param calendarId   id of the external calendar
     * @param fromDateTime calendar view start date
     * @param toDateTime   calendar view end date
     * @param timeZoneId   the identifier for user's time zone
     * @return list of external calendar events
     */
    @GetMapping("{calendarId}/events")
    public List<ExternalCalendarEventDto> getEventsForExternalCalendar(@PathVariable Long calendarId,
                                                                       @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime,
                                                                       @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime,
                                                                       @RequestParam(name = "timeZone") String timeZoneId) {
        // TimeZone.getTimeZone falls back to GMT for an unrecognised id instead of failing. For
        // example, "Europe/Paris" gives that zone, but a misspelt "Europe/Pariss" silently yields
        // GMT.
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        // Unlike the other handlers, the user is loaded with the extra "groups" argument before
        // being passed to the interval query.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");


        // fromDateTime and toDateTime arrive as ISO date-time strings with offsets. Each event the
        // service returns is mapped to a DTO, and no audit is written for this read.
        return externalCalendarService.getEventsForExternalCalendarByInterval(calendarId, user, fromDateTime, toDateTime, timeZone).stream()
                .map(calendarMapper::toExternalCalendarEventDto)
                .toList();
    }

    /**
     * Synchronisation is triggered by a GET, and unlike the other handlers it passes only the id
     * to the service, without resolving the current user.
     */
    @GetMapping("sync/{id}")
    public RestResult syncCalendar(@PathVariable Long id, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_SYNC_EXTERNAL_CALENDAR)
                .params(new AuditParamsBuilder()
                        .param("id", id)
                        .build());

        try {
            externalCalendarService.syncCalendar(id);

            request.setAttribute("audit", auditBuilder.buildSuccess());

            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());

            throw e;
        }
    }

    /**
     * Collects name, color and url of one calendar into a map. Create uses it for both the request
     * and the result, and update uses it for the request.
     */
    private Map<String, Object> paramsFromExternalCalendar(ExternalCalendar externalCalendar) {
        return new AuditParamsBuilder()
                .param("name", externalCalendar.getName())
                .param("color", externalCalendar.getColor())
                .param("url", externalCalendar.getUrl())
                .build();
    }

    /**
     * Pairs each field's old and new value in one audit entry. The first argument must be the
     * calendar as it was stored before the update.
     */
    private Map<String, Object> paramsFromExternalCalendar(ExternalCalendar oldExternalCalendar, ExternalCalendar newExternalCalendar) {
        return new AuditParamsBuilder()
                .param("name", oldExternalCalendar.getName(), newExternalCalendar.getName())
                .param("color", oldExternalCalendar.getColor(), newExternalCalendar.getColor())
                .param("url", oldExternalCalendar.getUrl(), newExternalCalendar.getUrl())
                .build();
    }

    /**
     * ConstructorProperties names the parameters for bean tooling, and Autowired makes Spring use
     * this constructor to inject the three collaborators.
     */
    @ConstructorProperties({"externalCalendarService", "userService", "calendarMapper"})
    @Autowired
    public ExternalCalendarController(final ExternalCalendarService externalCalendarService,
                                      final UserService userService,
                                      final CalendarMapper calendarMapper) {
        this.externalCalendarService = externalCalendarService;
        this.userService = userService;
        this.calendarMapper = calendarMapper;
    }

}
