/*
 * Exposes REST endpoints for view calendars: create, update and delete them, list their events
 * over a time interval, and manage a share link that serves the calendar as an iCalendar file.
 * Each handler looks up the current user by name through UserService, maps DTOs with
 * CalendarMapper and hands the work to CalendarService or ViewCalendarService. The handlers that
 * change data build an audit record step by step and store it under the request attribute "audit"
 * on success and on failure, then rethrow so the exception still leaves the handler. Share links
 * are returned as absolute URLs built by buildShareCalendarUrl.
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
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.ViewCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.ViewCalendarDto;
import com.valdador.pwfl.web.dto.calendar.event.ViewCalendarEventDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;
import com.valdador.pwfl.web.support.form.cache.MissingSearchCriteriaException;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;

import io.swagger.annotations.Api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import net.fortuna.ical4j.data.CalendarOutputter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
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
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Api(hidden = true)

@RestController
@RequestMapping("calendar/view")
@AllArgsConstructor(onConstructor = @__ (@Autowired))
public class ViewCalendarController {

    /**
     * Used only when writing the iCalendar output fails in getCalendarIcalResource.
     */
    private static final Logger log = LoggerFactory.getLogger(ViewCalendarController.class);
    private final CalendarService calendarService;
    private final UserService userService;
    private final CalendarMapper calendarMapper;
    private final ViewCalendarService viewCalendarService;
    /**
     * Holds search forms by id; getEventsForViewCalendar reads it only when a searchId is sent.
     */
    private final SearchFormCache searchFormCache;

    /**
     * Supplies the localized message for the error thrown when a cached search form cannot be
     * found.
     */
    private final MessageHelperBean messageHelperBean;

    /**
     * Creates a calendar from the DTO with the current user set as owner, replacing any owner the
     * mapper produced, and answers 201 with the stored calendar.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CalendarDto createViewCalendar(@RequestBody ViewCalendarDto calendarDto, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_VIEW_CALENDAR);
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
        try {
            // The user is reloaded from UserService by the name held in UserContext, so the loaded
            // user, not the context object, becomes the owner.
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            final ViewCalendar viewCalendar = calendarMapper.toViewCalendar(calendarDto);
            viewCalendar.setOwner(user);
            // Recorded before creation so a failed create still audits the requested values; after
            // creation the created calendar's values are added as well.
            auditParamsBuilder.params(paramsFromViewCalendar(viewCalendar));
            final ViewCalendar createdCalendar = (ViewCalendar) calendarService.createCalendar(viewCalendar);
            auditParamsBuilder.params(paramsFromViewCalendar(createdCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toCalendarDto(createdCalendar);
        } catch (Exception e) {
            // The failure record carries only the params gathered before the failing step, e.g.
            // just the audit type if the user lookup threw. Rethrowing keeps the original
            // exception, and since only unchecked exceptions can reach this catch the method needs
            // no throws clause.
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Updates the calendar with the path id from the DTO's values, with the current user as owner,
     * and audits each field as an old/new pair.
     */
    @PatchMapping("{id}")
    @ResponseStatus(HttpStatus.OK)
    public CalendarDto updateViewCalendar(@PathVariable Long id, @RequestBody ViewCalendarDto calendarDto, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_VIEW_CALENDAR);
        try {
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            final ViewCalendar viewCalendar = calendarMapper.toViewCalendar(calendarDto);
            viewCalendar.setOwner(user);
            auditParamsBuilder.params(paramsFromViewCalendar(viewCalendar));
            // Loaded before updateCalendar runs so the audit can pair each field's earlier value
            // with the updated one.
            ViewCalendar oldViewCalendar = viewCalendarService.getViewCalendarForUser(id, user);
            final ViewCalendar updatedCalendar = (ViewCalendar) calendarService.updateCalendar(id, viewCalendar);
            auditParamsBuilder.params(paramsFromViewCalendar(oldViewCalendar, updatedCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toCalendarDto(updatedCalendar);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Deletes by id for the current user; only the id is audited because the calendar is not
     * loaded first.
     */
    @DeleteMapping("{id}")
    public RestResult deleteViewCalendar(@PathVariable Long id, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_VIEW_CALENDAR)
                .params(new AuditParamsBuilder().param("id", id).build());
        try {
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            // A ViewCalendar holding just the id is what the service call receives here.
            final ViewCalendar viewCalendar = new ViewCalendar(id);
            calendarService.deleteCalendar(viewCalendar, user);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResult(true);
        }catch (Exception e){
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    /**
     * Returns the calendar's events between fromDateTime and toDateTime as DTOs, optionally
     * narrowed by a cached search form and computed for the requested time zone.
     */
    @GetMapping("{calendarId}/events")
    public List<ViewCalendarEventDto> getEventsForViewCalendar(
            @PathVariable Long calendarId,
            @RequestParam @DateTimeFormat(iso = ISO.DATE_TIME) OffsetDateTime fromDateTime,
            @RequestParam @DateTimeFormat(iso = ISO.DATE_TIME) OffsetDateTime toDateTime,
            @RequestParam(required = false) String searchId,
            @RequestParam(name = "timeZone", required = false, defaultValue = "UTC") String timeZoneId) {

        // An unknown zone id does not fail: TimeZone.getTimeZone falls back to GMT, so
        // "Europe/Nowhere" behaves like the "UTC" default.
        final TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);

        final User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        final ViewCalendar calendar = new ViewCalendar(calendarId);
        // Passed to the service as null when no searchId is sent.
        SearchFormModelDto searchFormModel = null;
        if (searchId != null) {
            // A searchId that is not in the cache raises MissingSearchCriteriaException instead of
            // running the query without the search form.
            searchFormModel = searchFormCache.getSearchFormFromCache(searchId)
                    .orElseThrow(() -> new MissingSearchCriteriaException(messageHelperBean.getMessage("Niepoprawne_kryteria_wyszukiwania")));
        }

        // Each event from the service is mapped with CalendarMapper; Stream.toList yields an
        // unmodifiable list.
        return viewCalendarService.getEventsForViewCalendarByInterval(calendar, user, fromDateTime, toDateTime, searchFormModel, timeZone)
                .stream()
                .map(calendarMapper::toViewCalendarEventDto)
                .toList();
    }

    /**
     * Returns the calendar's absolute share URL, or null when the calendar has no share link id;
     * no link is created here.
     */
    @Nullable
    @GetMapping("{calendarId}/share/link")
    public String getCalendarShareLink(@PathVariable Long calendarId) {
        final User user = userService.getUser(UserContext.current().getUser().getUserName());
        final ViewCalendar viewCalendar = new ViewCalendar(calendarId);
        final Calendar calendar = calendarService.getCalendarForUser(viewCalendar, user);
        return calendar.getShareLinkId() != null ? buildShareCalendarUrl(calendar.getShareLinkId()) : null;
    }

    /**
     * Creates a share link through CalendarService and returns it as an absolute URL; this GET
     * changes state and is audited like the other changing handlers.
     */
    @GetMapping("{calendarId}/share/link/generate")
    public String generateCalendarShareLink(@PathVariable Long calendarId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", calendarId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_GENERATE_VIEW_CALENDAR_SHARE_LINK);
        try {
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            // Loaded only to put the calendar name into the audit; the service call below receives
            // a new ViewCalendar holding just the id.
            ViewCalendar viewCalendar = viewCalendarService.getViewCalendarForUser(calendarId, user);
            auditParamsBuilder.param("name", viewCalendar.getName());
            // The URL is built only after the success audit is stored on the request.
            final String shareLinkId = calendarService.generateCalendarShareLink(new ViewCalendar(calendarId), user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return buildShareCalendarUrl(shareLinkId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Removes the calendar's share link; the name is read first so the audit, on success or
     * failure after that point, can carry it.
     */
    @DeleteMapping("{calendarId}/share/link")
    public RestResult deleteCalendarShareLink(@PathVariable Long calendarId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", calendarId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_VIEW_CALENDAR_SHARE_LINK);
        try {
            final User user = userService.getUser(UserContext.current().getUser().getUserName());
            ViewCalendar viewCalendar = viewCalendarService.getViewCalendarForUser(calendarId, user);
            auditParamsBuilder.param("name", viewCalendar.getName());
            calendarService.deleteCalendarShareLink(new ViewCalendar(calendarId), user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Serves the calendar behind a share link as a downloadable text/calendar file. No current
     * user is looked up; the share link id alone selects the calendar.
     */
    @GetMapping("share/link/{shareLinkId}")
    public ResponseEntity<byte[]> getCalendarIcalResource(@PathVariable String shareLinkId) {
        // Built outside the try, so exceptions thrown here propagate instead of turning into the
        // 500 response below.
        final net.fortuna.ical4j.model.Calendar calendar = calendarService.buildIcalCalendar(new ViewCalendar(shareLinkId));
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final CalendarOutputter outputter = new CalendarOutputter();

        try {
            outputter.output(calendar, byteArrayOutputStream);
        } catch (IOException e) {
            log.error("Error on creating ICS file for resource " + shareLinkId, e);
            // Only an IOException while writing becomes a 500 with no body; it is logged with the
            // share link id.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        final byte[] icalBytes = byteArrayOutputStream.toByteArray();
        final String fileFormat = ".ics";

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("text/calendar"));
        // Sent as an attachment named after the share link id, e.g. id "k3" gives the file name
        // "k3.ics".
        headers.setContentDisposition(ContentDisposition.attachment().filename(shareLinkId + fileFormat).build());

        return new ResponseEntity<>(icalBytes, headers, HttpStatus.OK);
    }

    private String buildShareCalendarUrl(String shareLinkId) {
        return ServletUriComponentsBuilder.fromCurrentContextPath()
                .path("/api/calendar/view/share/link/{shareLinkId}")
                .buildAndExpand(shareLinkId)
                .toUriString();
    }

    /**
     * Flattens a calendar into audit params: null strings become "" via defaultString, a null view
     * id or duration becomes "" via Optional, and allDay stays a boolean, so all twelve keys are
     * always set. getView() must not return null because its id is read without a check.
     */
    private Map<String, Object> paramsFromViewCalendar(ViewCalendar viewCalendar) {
        return new AuditParamsBuilder().param("name", StringUtils.defaultString(viewCalendar.getName()))
                .param("color", StringUtils.defaultString(viewCalendar.getColor()))
                .param("viewId", Optional.ofNullable(viewCalendar.getView().getId()).map(String::valueOf).orElse(""))
                .param("variableIdStartDateTime", StringUtils.defaultString(viewCalendar.getVariableIdStartDateTime()))
                .param("variableIdEndDateTime", StringUtils.defaultString(viewCalendar.getVariableIdEndDateTime()))
                .param("durationMinutes", Optional.ofNullable(viewCalendar.getDurationMinutes()).map(String::valueOf).orElse(""))
                .param("allDay", viewCalendar.isAllDay())
                .param("nameTemplate", StringUtils.defaultString(viewCalendar.getNameTemplate()))
                .param("nameTemplateMonth", StringUtils.defaultString(viewCalendar.getNameTemplateMonth()))
                .param("nameTemplateWeek", StringUtils.defaultString(viewCalendar.getNameTemplateWeek()))
                .param("nameTemplateDay", StringUtils.defaultString(viewCalendar.getNameTemplateDay()))
                .param("descriptionTemplate", StringUtils.defaultString(viewCalendar.getDescriptionTemplate())).build();
    }

    /**
     * Same twelve fields as the single-calendar variant, each passed with the old value first and
     * the new value second; both calendars need a non-null view.
     */
    private Map<String, Object> paramsFromViewCalendar(ViewCalendar oldViewCalendar, ViewCalendar newViewCalendar) {
        return new AuditParamsBuilder().param("name", StringUtils.defaultString(oldViewCalendar.getName()), StringUtils.defaultString(newViewCalendar.getName()))
                .param("color", StringUtils.defaultString(oldViewCalendar.getColor()), StringUtils.defaultString(newViewCalendar.getColor()))
                .param("viewId", Optional.ofNullable(oldViewCalendar.getView().getId()).map(String::valueOf).orElse(""), Optional.ofNullable(newViewCalendar.getView().getId()).map(String::valueOf).orElse(""))
                .param("variableIdStartDateTime", StringUtils.defaultString(oldViewCalendar.getVariableIdStartDateTime()), StringUtils.defaultString(newViewCalendar.getVariableIdStartDateTime()))
                .param("variableIdEndDateTime", StringUtils.defaultString(oldViewCalendar.getVariableIdEndDateTime()), StringUtils.defaultString(newViewCalendar.getVariableIdEndDateTime()))
                .param("durationMinutes", Optional.ofNullable(oldViewCalendar.getDurationMinutes()).map(String::valueOf).orElse(""), Optional.ofNullable(newViewCalendar.getDurationMinutes()).map(String::valueOf).orElse(""))
                .param("allDay", oldViewCalendar.isAllDay(), newViewCalendar.isAllDay())
                .param("nameTemplate", StringUtils.defaultString(oldViewCalendar.getNameTemplate()), StringUtils.defaultString(newViewCalendar.getNameTemplate()))
                .param("nameTemplateMonth", StringUtils.defaultString(oldViewCalendar.getNameTemplateMonth()), StringUtils.defaultString(newViewCalendar.getNameTemplateMonth()))
                .param("nameTemplateWeek", StringUtils.defaultString(oldViewCalendar.getNameTemplateWeek()), StringUtils.defaultString(newViewCalendar.getNameTemplateWeek()))
                .param("nameTemplateDay", StringUtils.defaultString(oldViewCalendar.getNameTemplateDay()), StringUtils.defaultString(newViewCalendar.getNameTemplateDay()))
                .param("descriptionTemplate", StringUtils.defaultString(oldViewCalendar.getDescriptionTemplate()), StringUtils.defaultString(newViewCalendar.getDescriptionTemplate())).build();
    }
}
