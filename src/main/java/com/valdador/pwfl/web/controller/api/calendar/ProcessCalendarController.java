/*
 * Serves REST endpoints under "calendar/process" that create, update and delete process calendars,
 * list, create and change their events, manage share links, and return a shared calendar as an
 * iCalendar file. Each handler looks up the current user by the name in UserContext, hands the
 * work to CalendarService or ProcessCalendarService, and maps the results with CalendarMapper. The
 * create, update, delete and share-link handlers build an audit entry from parameters gathered
 * before and after the service call, store it on the request as "audit", and rethrow any exception
 * after recording a failure. A ValidationException from a handler in this controller is answered
 * with status 400 and a ProcessEventResult that lists its errors.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarService;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.ProcessCalendarService;
import com.valdador.pwfl.calendar.event.CreateProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ModifyProcessCalendarEvent;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarDto;
import com.valdador.pwfl.web.dto.calendar.ProcessEventResult;
import com.valdador.pwfl.web.dto.calendar.event.ProcessCalendarEventDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;
import com.valdador.pwfl.web.support.form.cache.MissingSearchCriteriaException;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;

import io.swagger.annotations.Api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import net.fortuna.ical4j.data.CalendarOutputter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import static org.apache.commons.lang3.StringUtils.defaultString;

/**
 * Handlers share no mutable state, and every collaborator is a final field, so one instance can
 * serve concurrent requests.
 */
@Api(hidden = true)
@RequestMapping("calendar/process")
@RestController
@Slf4j
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class ProcessCalendarController {

    // Lombok generates one constructor taking all six fields in declaration order, marked
    // @Autowired, so Spring injects them by constructor.
    private final CalendarService calendarService;
    private final UserService userService;
    private final CalendarMapper calendarMapper;
    private final ProcessCalendarService processCalendarService;
    private final SearchFormCache searchFormCache;
    private final MessageHelperBean messageHelperBean;

    // Responds 201 with the saved calendar as a CalendarDto; the audit parameters are taken once
    // from the mapped input and again from the object returned by the service.
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CalendarDto createProcessCalendar(@RequestBody ProcessCalendarDto calendarDto, HttpServletRequest request) {
        val auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CREATE_PROCESS_CALENDAR);
        val auditParamsBuilder = new AuditParamsBuilder();
        try {
            // The owner is always the logged-in user, replacing whatever owner the mapper produced
            // from the request body.
            User user = userService.getUser(UserContext.current().getUser().getUserName());

            ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(calendarDto);
            processCalendar.setOwner(user);

            auditParamsBuilder.params(paramsFromProcessCalendar(processCalendar));
            // createCalendar returns a Calendar, so the cast needs the service to return the
            // ProcessCalendar subtype; a ClassCastException is caught below, audited as a failure
            // and rethrown.
            ProcessCalendar createdCalendar = (ProcessCalendar) calendarService.createCalendar(processCalendar);
            auditParamsBuilder.params(paramsFromProcessCalendar(createdCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toCalendarDto(createdCalendar);
        } catch (Exception e) {
            // The failure entry holds only the parameters added before the exception, so if
            // createCalendar throws, it records the input values and none from a created calendar.
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Takes the id from the path, so the body's own id plays no part in selecting the calendar to
    // change.
    @PatchMapping("{id}")
    @ResponseStatus(HttpStatus.OK)
    public CalendarDto updateProcessCalendar(@PathVariable Long id, @RequestBody ProcessCalendarDto calendarDto,
                                             HttpServletRequest request) {
        // The id is added before anything can fail, so even a failed user lookup leaves an audit
        // entry that names the calendar.
        val auditParamsBuilder = new AuditParamsBuilder().param("id", id);
        val auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_PROCESS_CALENDAR);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());

            ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(calendarDto);
            processCalendar.setOwner(user);

            auditParamsBuilder.params(paramsFromProcessCalendar(processCalendar));
            // The stored calendar must be read before updateCalendar runs, so the old half of each
            // audit pair reflects the state before the change.
            ProcessCalendar oldProcessCalendar = processCalendarService.getProcessCalendarForUser(id, user);
            ProcessCalendar updatedCalendar = (ProcessCalendar) calendarService.updateCalendar(id, processCalendar);

            // The two-argument overload records an old/new pair per field, e.g. a color change
            // from "red" to "blue" is stored as both values under "color".
            auditParamsBuilder.params(paramsFromProcessCalendar(oldProcessCalendar, updatedCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toCalendarDto(updatedCalendar);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Only the id is known up front, so the audit parameters are fixed before the try block and
    // reused for both success and failure.
    @DeleteMapping("{id}")
    public RestResult deleteProcessCalendar(@PathVariable Long id, HttpServletRequest request) {
        val auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_PROCESS_CALENDAR)
                .params(new AuditParamsBuilder().param("id", id).build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // A ProcessCalendar holding only the id is enough for deleteCalendar, which receives
            // the user alongside it.
            ProcessCalendar processCalendar = new ProcessCalendar(id);
            calendarService.deleteCalendar(processCalendar, user);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // Both range bounds must be ISO date-times with an offset, e.g. 2000-01-01T00:00:00+01:00;
    // searchId and timeZone are optional.
    @GetMapping("{calendarId}/events")
    public List<ProcessCalendarEventDto> getEventsForProcessCalendar(
            @PathVariable Long calendarId,
            @RequestParam @DateTimeFormat(iso = ISO.DATE_TIME) OffsetDateTime fromDateTime,
            @RequestParam @DateTimeFormat(iso = ISO.DATE_TIME) OffsetDateTime toDateTime,
            @RequestParam(required = false) String searchId,
            @RequestParam(name = "timeZone", required = false, defaultValue = "UTC") String timeZoneId) {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a misspelt
        // zone quietly yields GMT results instead of an error.
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        // The event handlers call the two-argument getUser with "groups", while the calendar
        // handlers use the one-argument form.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        ProcessCalendar calendar = new ProcessCalendar(calendarId);
        // No searchId means no filter (null model); a searchId that is not in the cache throws
        // MissingSearchCriteriaException with a localised message.
        SearchFormModelDto searchFormModel = searchId == null ? null : searchFormCache.
                getSearchFormFromCache(searchId).orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelperBean.getMessage("Niepoprawne_kryteria_wyszukiwania")));

        // Stream.toList returns an unmodifiable list of DTOs, one per event the service returns.
        return processCalendarService.getEventsForProcessCalendarByInterval(calendar, user, fromDateTime, toDateTime,
                searchFormModel, timeZone)
                .stream()
                .map(calendarMapper::toProcessCalendarEventDto)
                .toList();
    }

    // No audit entry is written here; a ValidationException raised during creation becomes a 400
    // response through handleValidationException.
    @PostMapping("{calendarId}/events")
    public CreateProcessResult createProcessCalendarEvent(
            @PathVariable Long calendarId,
            @RequestBody CreateProcessCalendarEvent createProcessCalendarEvent) {
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        return processCalendarService.createProcessCalendarEvent(calendarId, user, createProcessCalendarEvent);
    }

    // The result is always success=true, since any failure leaves the method by an exception
    // before the return.
    @PatchMapping("{calendarId}/events")
    public ProcessEventResult updateProcessCalendarEvent(
            @PathVariable Long calendarId,
            @RequestBody ModifyProcessCalendarEvent modifyProcessCalendarEvent) {
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        processCalendarService.updateProcessCalendarEvent(calendarId, user, modifyProcessCalendarEvent);
        return new ProcessEventResult(true);
    }

    // When the calendar has no share link id, the method returns null, so the response carries no
    // URL.
    @Nullable
    @GetMapping("{calendarId}/share/link")
    public String getCalendarShareLink(@PathVariable Long calendarId) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        Calendar calendar = calendarService.getCalendarForUser(new ProcessCalendar(calendarId), user);
        // Example: with context path "/app" and link id "abc", the result is
        // ".../app/api/calendar/process/share/link/abc", with scheme and host taken from the
        // current request.
        return calendar.getShareLinkId() != null ? buildShareCalendarUrl(calendar.getShareLinkId()) : null;
    }

    // Although mapped to GET, this creates a new link id through the service and audits the
    // operation like the other changing handlers.
    @GetMapping("{calendarId}/share/link/generate")
    public String generateCalendarShareLink(@PathVariable Long calendarId, HttpServletRequest request) {
        val auditParamsBuilder = new AuditParamsBuilder().param("id", calendarId);
        val auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_GENERATE_PROCESS_CALENDAR_SHARE_LINK);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The calendar is loaded first only to put its name in the audit; if that load throws,
            // no link is generated and the failure is recorded with just the id.
            ProcessCalendar processCalendar = processCalendarService.getProcessCalendarForUser(calendarId, user);
            auditParamsBuilder.param("name", processCalendar.getName());
            String shareLinkId = calendarService.generateCalendarShareLink(new ProcessCalendar(calendarId), user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return buildShareCalendarUrl(shareLinkId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Follows the same order as generation: load for the audit name, then delete through
    // CalendarService, then return success=true.
    @DeleteMapping("{calendarId}/share/link")
    public RestResult deleteCalendarShareLink(@PathVariable Long calendarId, HttpServletRequest request) {
        val auditParamsBuilder = new AuditParamsBuilder().param("id", calendarId);
        val auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_PROCESS_CALENDAR_SHARE_LINK);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            ProcessCalendar processCalendar = processCalendarService.getProcessCalendarForUser(calendarId, user);
            auditParamsBuilder.param("name", processCalendar.getName());
            calendarService.deleteCalendarShareLink(new ProcessCalendar(calendarId), user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // No current user is read here; the calendar is resolved only from the share link id, through
    // the ProcessCalendar(String) constructor.
    @GetMapping("share/link/{shareLinkId}")
    public ResponseEntity<byte[]> getCalendarIcalResource(@PathVariable String shareLinkId) {
        net.fortuna.ical4j.model.Calendar icalCalendar = calendarService.buildIcalCalendar(new ProcessCalendar(shareLinkId));
        // convert the Calendar to bytes
        val byteArrayOutputStream = new ByteArrayOutputStream();
        val outputter = new CalendarOutputter();
        try {
            // Output goes to an in-memory buffer; on IOException the error is logged and a 500
            // response with an empty body is returned.
            outputter.output(icalCalendar, byteArrayOutputStream);
        } catch (IOException e) {
            log.error("Error on creating ICS file for resource " + shareLinkId, e);
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        val icalBytes = byteArrayOutputStream.toByteArray();

        // setting HTTP headers
        val fileFormat = ".ics";
        val headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("text/calendar"));
        // The download is named after the link id, e.g. id "abc" yields the attachment filename
        // "abc.ics".
        headers.setContentDisposition(ContentDisposition.attachment().filename(shareLinkId + fileFormat).build());
        return new ResponseEntity<>(icalBytes, headers, HttpStatus.OK);
    }

    // The path here must match the route of getCalendarIcalResource, including the "/api" prefix,
    // or the built links would not resolve to that handler.
    private String buildShareCalendarUrl(String shareLinkId) {
        return ServletUriComponentsBuilder.fromCurrentContextPath()
                .path("/api/calendar/process/share/link/{shareLinkId}")
                .buildAndExpand(shareLinkId)
                .toUriString();
    }

    // Declared in this controller, so it covers only ValidationException thrown by these handlers;
    // the body is ProcessEventResult(false, null, errors).
    @ExceptionHandler({ValidationException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ProcessEventResult handleValidationException(ValidationException e) {
        // The exception is logged at info level with its stack trace, since it answers a bad
        // request and does not mark a server fault.
        log.info(e.getMessage(), e);
        return new ProcessEventResult(false, null, e.getErrors());
    }


    // Turns every field into an audit value: null strings become "", a null durationMinutes
    // becomes "", a null processCreateType becomes "", and its enum name is used otherwise.
    // getProcessCreateRestriction must be non-null, since its flags are read directly.
    private Map<String, Object> paramsFromProcessCalendar(ProcessCalendar processCalendar) {
        return new AuditParamsBuilder()
                .param("name", StringUtils.defaultString(processCalendar.getName()))
                .param("color", StringUtils.defaultString(processCalendar.getColor()))
                .param("processDefId", StringUtils.defaultString(processCalendar.getProcessDefId()))
                .param("variableIdStartDateTime", StringUtils.defaultString(processCalendar.getVariableIdStartDateTime()))
                .param("variableIdEndDateTime", StringUtils.defaultString(processCalendar.getVariableIdEndDateTime()))
                .param("durationMinutes", Optional.ofNullable(processCalendar.getDurationMinutes()).
                        map(String::valueOf).orElse(""))
                .param("allDay", processCalendar.isAllDay())
                .param("nameTemplate", StringUtils.defaultString(processCalendar.getNameTemplate()))
                .param("nameTemplateMonth", StringUtils.defaultString(processCalendar.getNameTemplateMonth()))
                .param("nameTemplateWeek", StringUtils.defaultString(processCalendar.getNameTemplateWeek()))
                .param("nameTemplateDay", StringUtils.defaultString(processCalendar.getNameTemplateDay()))
                .param("descriptionTemplate", StringUtils.defaultString(processCalendar.getDescriptionTemplate()))
                .param("allowWorkdays", processCalendar.getProcessCreateRestriction().allowWorkdays())
                .param("allowSaturdays", processCalendar.getProcessCreateRestriction().allowSaturdays())
                .param("allowHolidays", processCalendar.getProcessCreateRestriction().allowHolidays())
                .param("processCreateType", Optional.ofNullable(processCalendar.getProcessCreateType()).
                        map(Enum::name).orElse(""))
                .param("criteria", defaultString(getCriteria(processCalendar)))
                .build();
    }

    // Records the same keys as the one-argument overload, each with an old and a new value, so a
    // field added to one overload needs adding to the other.
    private Map<String, Object> paramsFromProcessCalendar(ProcessCalendar oldProcessCalendar, ProcessCalendar newProcessCalendar) {
        return new AuditParamsBuilder()
                .param("name", defaultString(oldProcessCalendar.getName()), defaultString(newProcessCalendar.getName()))
                .param("color", defaultString(oldProcessCalendar.getColor()), defaultString(newProcessCalendar.getColor()))
                .param("processDefId", defaultString(oldProcessCalendar.getProcessDefId()), defaultString(newProcessCalendar.getProcessDefId()))
                .param("variableIdStartDateTime", defaultString(oldProcessCalendar.getVariableIdStartDateTime()), defaultString(newProcessCalendar.getVariableIdStartDateTime()))
                .param("variableIdEndDateTime", defaultString(oldProcessCalendar.getVariableIdEndDateTime()), defaultString(newProcessCalendar.getVariableIdEndDateTime()))
                .param("durationMinutes", Optional.ofNullable(oldProcessCalendar.getDurationMinutes()).
                                map(String::valueOf).orElse(""),
                        Optional.ofNullable(newProcessCalendar.getDurationMinutes()).
                                map(String::valueOf).orElse(""))
                .param("allDay", oldProcessCalendar.isAllDay(), newProcessCalendar.isAllDay())
                .param("nameTemplate", defaultString(oldProcessCalendar.getNameTemplate()), defaultString(newProcessCalendar.getNameTemplate()))
                .param("nameTemplateMonth", defaultString(oldProcessCalendar.getNameTemplateMonth()), defaultString(newProcessCalendar.getNameTemplateMonth()))
                .param("nameTemplateWeek", defaultString(oldProcessCalendar.getNameTemplateWeek()), defaultString(newProcessCalendar.getNameTemplateWeek()))
                .param("nameTemplateDay", defaultString(oldProcessCalendar.getNameTemplateDay()), defaultString(newProcessCalendar.getNameTemplateDay()))
                .param("descriptionTemplate", defaultString(oldProcessCalendar.getDescriptionTemplate()), defaultString(newProcessCalendar.getDescriptionTemplate()))
                .param("allowWorkdays", oldProcessCalendar.getProcessCreateRestriction().allowWorkdays(), newProcessCalendar.getProcessCreateRestriction().allowWorkdays())
                .param("allowSaturdays", oldProcessCalendar.getProcessCreateRestriction().allowSaturdays(), newProcessCalendar.getProcessCreateRestriction().allowSaturdays())
                .param("allowHolidays", oldProcessCalendar.getProcessCreateRestriction().allowHolidays(), newProcessCalendar.getProcessCreateRestriction().allowHolidays())
                .param("processCreateType", Optional.ofNullable(oldProcessCalendar.getProcessCreateType()).
                                map(Enum::name).orElse(""),
                        Optional.ofNullable(newProcessCalendar.getProcessCreateType()).
                                map(Enum::name).orElse(""))
                .param("criteria", defaultString(getCriteria(oldProcessCalendar)), defaultString(getCriteria(newProcessCalendar)))
                .build();
    }

    // Writes each criterion as "type variableId operator value" and joins them with newlines; a
    // null criteria list or an empty one yields "", and a null value prints as "null" through
    // string concatenation.
    private String getCriteria(ProcessCalendar processCalendar) {
        return Optional.ofNullable(processCalendar.getCriteria()).stream().flatMap(Collection::stream)
                .map(critter -> critter.getType().name() + " " + critter.getVariableId() + " " +
                        critter.getOperator().name() + " " + critter.getValue()).collect(Collectors.joining("\n"));
    }
}
