/*
 * Serves the signed-in user's calendar API under "calendar/user": calendars, events and their
 * recurrence series, invitations, share links with an ICS download, availability checks, and
 * counts or cancellations by resource. Most handlers resolve the caller through UserContext and
 * userService, convert request DTOs with calendarMapper, delegate the work to the calendar
 * services, and map the result back for that same user. Write handlers create their audit builders
 * before the try block, so the catch can still use whatever values were gathered. The private
 * helpers at the end turn calendars and events into audit parameter maps, and some of them call
 * services to resolve ids into names.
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
import com.valdador.pwfl.calendar.DefaultCalendarService;
import com.valdador.pwfl.calendar.DeleteUserEventResult;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.UserCalendarService;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusion;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusionService;
import com.valdador.pwfl.calendar.event.UserCalendarAvailabilityService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.EventInvitationDto;
import com.valdador.pwfl.web.dto.calendar.EventParticipantDto;
import com.valdador.pwfl.web.dto.calendar.ModifyRecurrenceEventDto;
import com.valdador.pwfl.web.dto.calendar.UserCalendarDto;
import com.valdador.pwfl.web.dto.calendar.event.UserCalendarEventDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.fortuna.ical4j.data.CalendarOutputter;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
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

@Slf4j
@RestController
@RequestMapping({"calendar/user"})
@AllArgsConstructor(
        onConstructor = @__(@Autowired)
)
@Api(hidden = true)
public class UserCalendarController {
    // This is a REST endpoint for the caller's own calendars, events, invitations and share links.
    // Most write operations store an audit entry as the "audit" request attribute, whether they
    // succeed or fail, and rethrow any exception.
    private final CalendarService calendarService;
    private final UserCalendarService userCalendarService;
    // Used only when an events request omits the calendar id; the caller's default calendar then
    // supplies the events.
    private final DefaultCalendarService defaultCalendarService;
    private final UserService userService;
    private final CalendarMapper calendarMapper;
    private final RecurrenceEventExclusionService recurrenceEventExclusionService;
    // Turns request date strings plus an allDay flag into LocalDateTime values. Recurrence edits,
    // the first-occurrence check, exclusions and availability checks all convert through it, so
    // its rules decide how request times compare with stored UTC starts.
    private final CalendarDateConverter calendarDateConverter;
    private final MessageHelperBean messageHelper;
    // Used only to expand a single event in getFirstRecurrenceEvent.
    private final EventRruleHelper eventRruleHelper;
    private final UserCalendarAvailabilityService userCalendarAvailabilityService;
    // Used only by getResources, to put resource names into audit values.
    private final CalendarResourceService calendarResourceService;

    // Creates a calendar owned by the caller and returns it with status 201.
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CalendarDto createUserCalendar(@RequestBody UserCalendarDto userCalendarDto, HttpServletRequest request) {
        // Declared before the try block so the catch can build a failure audit from the parameters
        // already added.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_USER_CALENDAR);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The owner is set from the loaded user after mapping, so the calendar handed to the
            // service is owned by the caller.
            UserCalendar userCalendar = calendarMapper.toUserCalendar(userCalendarDto);
            userCalendar.setOwner(user);
            // Parameters from the request are added before the service call, so a failed creation
            // is still audited with the requested name, color and resource group ids. The created
            // calendar's values are added after the call.
            auditParamsBuilder.params(paramsFromUserCalendar(userCalendar));
            UserCalendar createdCalendar = userCalendarService.createUserCalendar(userCalendar);
            auditParamsBuilder.params(paramsFromUserCalendar(createdCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toCalendarDto(createdCalendar);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Replaces the settings of calendar id with the request values and returns the updated
    // calendar.
    @PatchMapping("{id}")
    @ResponseStatus(HttpStatus.OK)
    public CalendarDto updateUserCalendar(@PathVariable Long id, @RequestBody UserCalendarDto userCalendarDto, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_USER_CALENDAR);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            UserCalendar userCalendar = calendarMapper.toUserCalendar(userCalendarDto);
            userCalendar.setOwner(user);
            auditParamsBuilder.params(paramsFromUserCalendar(userCalendar));
            // The stored calendar is read before updateUserCalendar runs, so the audit diff below
            // holds the values from before the change. If this lookup throws, no update is
            // attempted.
            UserCalendar oldUserCalendar = userCalendarService.getUserCalendarForUser(id, user);
            UserCalendar updatedCalendar = userCalendarService.updateUserCalendar(id, userCalendar);
            // The diff pairs the stored values with the mapped request values, not with the
            // calendar that updateUserCalendar returned.
            auditParamsBuilder.params(paramsFromUserCalendar(oldUserCalendar, userCalendar));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toCalendarDto(updatedCalendar);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Deletes calendar id. newCalendarId is optional and reaches the service as null when it is
    // absent.
    @DeleteMapping("{id}")
    public RestResult deleteUserCalendar(@PathVariable Long id, @RequestParam(required = false) Long newCalendarId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id);
        // newCalendarId enters the audit only when given, so a delete without it is audited with
        // just the id.
        if (newCalendarId != null) {
            auditParamsBuilder.param("newCalendarId", newCalendarId);
        }
        // Parameters are fixed here, before the try, so the success and failure audits carry the
        // same values.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_USER_CALENDAR)
                .params(auditParamsBuilder.build());
        try {
            // The user is loaded with "groups" here, while the calendar create and update
            // endpoints load it without that argument.
            User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
            userCalendarService.deleteUserCalendar(id, user, newCalendarId);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // Both routes bind here, and the second leaves calendarId null. Both bounds are required and
    // are parsed as ISO date-times with an offset, for example a value ending in +02:00. A missing
    // or unparsable bound fails during binding, before the body runs.
    @GetMapping({"{calendarId}/events", "events"})
    public List<UserCalendarEventDto> getEventsForUserCalendar(@PathVariable(required = false) Long calendarId, @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime, @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime) {
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        List<UserCalendarEvent> events;
        if (calendarId != null) {
            // A null calendarId selects the caller's default calendar instead of a specific one.
            events = userCalendarService.getEventsForUserCalendarByInterval(calendarId, user, fromDateTime, toDateTime);
        } else {
            events = defaultCalendarService.getEventsForDefaultCalendarByInterval(user, fromDateTime, toDateTime);
        }

        // Each DTO is mapped with the caller, because the mapping takes the user into account.
        return events.stream().map((event) -> {
            return this.calendarMapper.toUserCalendarEventDto(event, user);
        }).toList();
    }

    // Returns the first occurrence produced by expanding the stored event's recurrence. The event
    // is looked up by eventId and the caller.
    @GetMapping({"{calendarId}/events/recurrence/first/{eventId}", "events/recurrence/first/{eventId}"})
    public UserCalendarEventDto getFirstRecurrenceEvent(@PathVariable(required = false) Long calendarId, @PathVariable Long eventId) {
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        UserCalendarEvent userCalendarEvent = userCalendarService.getUserCalendarEvent(eventId, user);
        // Both interval bounds are null. Only the first element is used, so an empty result throws
        // IndexOutOfBoundsException instead of returning null.
        List<UserCalendarEvent> recurrenceEvents = eventRruleHelper.handleRecurrenceEvents(List.of(userCalendarEvent), null, null);
        return calendarMapper.toUserCalendarEventDto(recurrenceEvents.get(0), user);
    }

    // Creates an event in calendarId for the caller and returns it with status 201. The checked
    // InvalidRecurrenceRuleException can leave through the rethrow in the catch, after the failure
    // audit is set.
    @PostMapping("{calendarId}/events")
    @ResponseStatus(HttpStatus.CREATED)
    public UserCalendarEventDto createEventForUserCalendar(@PathVariable Long calendarId, @RequestBody UserCalendarEventDto userCalendarEventDto, HttpServletRequest request) throws InvalidRecurrenceRuleException {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_USER_CALENDAR_EVENT);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
            UserCalendarEvent userCalendarEvent = calendarMapper.toUserCalendarEvent(userCalendarEventDto);
            // The audit helpers call services to resolve calendar and resource names, so this step
            // can throw and end in the catch before any event is created. For the mapped request
            // event, getCalendar returns "" unless the mapped calendar carries an id.
            auditParamsBuilder.params(paramsFromUserCalendarEvent(userCalendarEvent, user));
            UserCalendarEvent createdUserCalendarEvent = userCalendarService.createEvent(calendarId, user, userCalendarEvent);
            auditParamsBuilder.params(paramsFromUserCalendarEvent(createdUserCalendarEvent, user));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toUserCalendarEventDto(createdUserCalendarEvent, user);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    @PatchMapping({"{calendarId}/events/{eventId}", "events/{eventId}"})
    public UserCalendarEventDto updateUserEvent(@PathVariable(required = false) Long calendarId, @PathVariable Long eventId, @RequestBody UserCalendarEventDto userCalendarEventDto, HttpServletRequest request) throws InvalidRecurrenceRuleException {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", eventId);
        // The builder receives only the id here. The params call in the success or failure path
        // gives it the full set of values.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_USER_CALENDAR_EVENT)
                .params(auditParamsBuilder.build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
            UserCalendarEvent userCalendarEvent = calendarMapper.toUserCalendarEvent(userCalendarEventDto);
            auditParamsBuilder.params(paramsFromUserCalendarEvent(userCalendarEvent, user));
            // The event is loaded before updateEvent so the audit diff records the prior values,
            // not the updated ones.
            UserCalendarEvent oldUserCalendarEvent = userCalendarService.getUserCalendarEvent(eventId, user);
            UserCalendarEvent updatedEvent = userCalendarService.updateEvent(eventId, user, userCalendarEvent);
            // Unlike the calendar update, the new side of this diff is the event returned by
            // updateEvent, not the mapped request.
            auditParamsBuilder.params(paramsFromUserCalendarEvent(oldUserCalendarEvent, updatedEvent, user));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toUserCalendarEventDto(updatedEvent, user);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Edits one occurrence, or the series from an occurrence onward, depending on modifyType. The
    // body is the UpdateRecurrenceUserEventDto record, which holds both DTOs.
    @PatchMapping({"{calendarId}/events/recurrence/{eventId}", "events/recurrence/{eventId}"})
    public UserCalendarEventDto updateRecurrenceUserEvent(@PathVariable(required = false) Long calendarId, @PathVariable Long eventId, @RequestBody UpdateRecurrenceUserEventDto updateRecurrenceUserEventDto, HttpServletRequest request) throws InvalidRecurrenceRuleException {
        // These parameters are read before the try block. A missing modifyRecurrenceEventDto or
        // modifyType throws here, and no audit attribute is set at all.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", eventId)
                .param("modifyRecurrenceStartDateTime", updateRecurrenceUserEventDto.modifyRecurrenceEventDto.startDateTime())
                .param("modifyRecurrenceEndDateTime", updateRecurrenceUserEventDto.modifyRecurrenceEventDto.endDateTime())
                .param("modifyRecurrenceAllDay", updateRecurrenceUserEventDto.modifyRecurrenceEventDto.allDay())
                .param("modifyType", updateRecurrenceUserEventDto.modifyRecurrenceEventDto.modifyType().name());
        // No parameters are set here. Every value reaches the builder through the params call in
        // the success or failure path.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_USER_CALENDAR_EVENT);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
            UserCalendarEventDto userCalendarEventDto = updateRecurrenceUserEventDto.userCalendarEventDto;
            ModifyRecurrenceEventDto modifyRecurrenceEventDto = updateRecurrenceUserEventDto.modifyRecurrenceEventDto;
            // Only userCalendarEventDto is mapped to an event; modifyRecurrenceEventDto supplies
            // the occurrence times and the modify type.
            UserCalendarEvent userCalendarEvent = calendarMapper.toUserCalendarEvent(userCalendarEventDto);
            auditParamsBuilder.params(paramsFromUserCalendarEvent(userCalendarEvent, user));
            UserCalendarEvent oldUserCalendarEvent = userCalendarService.getUserCalendarEvent(eventId, user);
            // A switch expression over an enum must cover every constant to compile, so SINGLE and
            // ALL_FROM are all the modify types, and a new one needs a branch here. calendarId is
            // null on the shorter route and goes to both services as it is.
            UserCalendarEvent updatedUserCalendarEvent = switch (modifyRecurrenceEventDto.modifyType()) {
                // SINGLE edits one occurrence. The exclusion is built from the occurrence's
                // original start and end, so that slot is removed from the series when the edited
                // event is stored.
                case SINGLE ->
                        userCalendarService.updateSingleRecurrenceEvent(calendarId, user, userCalendarEvent, buildRecurrenceEventExclusion(modifyRecurrenceEventDto.startDateTime(), modifyRecurrenceEventDto.endDateTime(), modifyRecurrenceEventDto.allDay(), eventId));
                // The split point comes from the event DTO's start, not from
                // modifyRecurrenceEventDto. Only the SINGLE branch uses the occurrence times from
                // the modify DTO.
                case ALL_FROM ->
                        userCalendarService.updateAllFromRecurrenceEvent(calendarId, eventId, user, calendarDateConverter.toLocalDateTime(userCalendarEventDto.getStartDateTime(), userCalendarEventDto.isAllDay()), userCalendarEvent);
            };
            // Old values come from the event read before the switch; new values come from the
            // event returned by the chosen service.
            auditParamsBuilder.params(paramsFromUserCalendarEvent(oldUserCalendarEvent, updatedUserCalendarEvent, user));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return calendarMapper.toUserCalendarEventDto(updatedUserCalendarEvent, user);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Deletes or cancels an event and returns a localized message for the outcome. The user is
    // loaded without "groups" here, unlike in the recurrence variants.
    @DeleteMapping({"{calendarId}/events/{eventId}", "events/{eventId}"})
    public RestResult deleteUserEvent(@PathVariable(required = false) Long calendarId, @PathVariable Long eventId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", eventId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_USER_CALENDAR_EVENT)
                .params(auditParamsBuilder.build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The service chooses DELETED or CANCELLED. The expression switch below maps each one
            // to its own message key and must cover both.
            DeleteUserEventResult status = userCalendarService.deleteUserEvent(eventId, user);
            String message = switch (status) {
                case DELETED -> this.messageHelper.getMessage("Wydarzenie_zostalo_usuniete");
                case CANCELLED -> this.messageHelper.getMessage("Wydarzenie_zostalo_anulowane");
            };
            // The status is added only after a successful delete, so a failure audit carries just
            // the id.
            auditParamsBuilder.param("deleteStatus", status.name());
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            // The chosen message travels back in the RestResult with the success flag.
            return new RestResult(true, message);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Deletes one occurrence, or the series from an occurrence onward. The body is the
    // ModifyRecurrenceEventDto alone. Its fields are read before the try, so a missing modifyType
    // throws here and no audit is set.
    @DeleteMapping({"{calendarId}/events/recurrence/{eventId}", "events/recurrence/{eventId}"})
    public RestResult deleteRecurrenceUserEvent(@PathVariable(required = false) Long calendarId, @PathVariable Long eventId, @RequestBody ModifyRecurrenceEventDto modifyRecurrenceEventDto, HttpServletRequest request) throws InvalidRecurrenceRuleException {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", eventId)
                .param("modifyRecurrenceStartDateTime", modifyRecurrenceEventDto.startDateTime())
                .param("modifyRecurrenceEndDateTime", modifyRecurrenceEventDto.endDateTime())
                .param("modifyRecurrenceAllDay", modifyRecurrenceEventDto.allDay())
                .param("modifyType", modifyRecurrenceEventDto.modifyType().name());
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_USER_CALENDAR_EVENT)
                .params(auditParamsBuilder.build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
            // SINGLE's break keeps it from falling into ALL_FROM. ALL_FROM is the last case, so it
            // needs no break.
            switch (modifyRecurrenceEventDto.modifyType()) {
                case SINGLE: {
                    // The occurrence is first recorded as an exclusion of the series. Then a
                    // cancelled standalone event is created for the same slot. Both use the start,
                    // end and allDay values from the request body.
                    recurrenceEventExclusionService.createRecurrenceEventExclusion(user, buildRecurrenceEventExclusion(modifyRecurrenceEventDto.startDateTime(), modifyRecurrenceEventDto.endDateTime(), modifyRecurrenceEventDto.allDay(), eventId));
                    userCalendarService.createCancelledEventForDeletedSingleRecurrenceEvent(calendarId, eventId, user, modifyRecurrenceEventDto.startDateTime(), modifyRecurrenceEventDto.endDateTime(), modifyRecurrenceEventDto.allDay());
                    break;
                }
                case ALL_FROM: {
                    // The stored series is read to compare its start with the chosen occurrence
                    // and, when the occurrence is the first, to take the series' calendar and id.
                    UserCalendarEvent userCalendarEvent = userCalendarService.getUserCalendarEvent(eventId, user);
                    // The whole series is deleted only when the chosen occurrence starts exactly
                    // at the stored series start. Any other occurrence truncates the series from
                    // that point.
                    if (isFirstOccurranceOfRecurrenceEvent(userCalendarEvent, modifyRecurrenceEventDto)) {
                        // This calls the handler above directly. That handler sets its own audit
                        // attribute, which the success or failure audit set later in this method
                        // then replaces.
                        this.deleteUserEvent(userCalendarEvent.getCalendar().getId(), userCalendarEvent.getId(), request);
                    } else {
                        LocalDateTime toDateTime = calendarDateConverter.toLocalDateTime(modifyRecurrenceEventDto.endDateTime(), modifyRecurrenceEventDto.allDay());
                        // The series is cut short instead of deleted. For timed occurrences the
                        // until value is the converted end minus one day; for all-day ones the
                        // converted end is used unchanged. For example, a timed occurrence ending
                        // on day 10 gives an until of day 9.
                        userCalendarService.changeRecurrenceEventToUntilDate(eventId, user, modifyRecurrenceEventDto.allDay() ? toDateTime : toDateTime.minusDays(1L));
                    }
                }
            }

            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Uses only the request's start and allDay flag; the occurrence end plays no part in this
    // test.
    private boolean isFirstOccurranceOfRecurrenceEvent(UserCalendarEvent userCalendarEvent, ModifyRecurrenceEventDto modifyRecurrenceEventDto) {
        LocalDateTime recurrenceEventStartDateTime = calendarDateConverter.toLocalDateTime(modifyRecurrenceEventDto.startDateTime(), modifyRecurrenceEventDto.allDay());
        // This is an exact LocalDateTime equality between the stored UTC start and the converted
        // request start. A difference of even one second counts as "not first".
        return userCalendarEvent.getStartDateTimeUTC().equals(recurrenceEventStartDateTime);
    }

    // Returns the calendar's full share URL, or null. The calendar goes to calendarService as a
    // UserCalendar built from the id, together with the caller.
    @Nullable
    @GetMapping({"{calendarId}/share/link"})
    public String getCalendarShareLink(@PathVariable Long calendarId) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        Calendar calendar = calendarService.getCalendarForUser(new UserCalendar(calendarId), user);
        // This returns null when the calendar has never had a share link generated, or when its
        // link was deleted.
        return calendar.getShareLinkId() != null ? buildShareCalendarUrl(calendar.getShareLinkId()) : null;
    }

    // Returns the full URL for the share link id that calendarService generates. Although it is
    // mapped as GET, it records an audit entry like the write handlers.
    @GetMapping({"{calendarId}/share/link/generate"})
    public String generateCalendarShareLink(@PathVariable Long calendarId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", calendarId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_GENERATE_USER_CALENDAR_SHARE_LINK);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The calendar is read first to put its name into the audit. If this lookup fails, the
            // failure audit has only the id.
            UserCalendar userCalendar = userCalendarService.getUserCalendarForUser(calendarId, user);
            auditParamsBuilder.param("calendarName", userCalendar.getName());
            // The generated id appears only inside the returned URL and is not added to the audit.
            String shareLinkId = calendarService.generateCalendarShareLink(new UserCalendar(calendarId), user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return buildShareCalendarUrl(shareLinkId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Reads the calendar through userCalendarService to get the audit name, then deletes the link
    // through calendarService with a UserCalendar built from the id.
    @DeleteMapping({"{calendarId}/share/link"})
    public RestResult deleteCalendarShareLink(@PathVariable Long calendarId, HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", calendarId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_USER_CALENDAR_SHARE_LINK);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            UserCalendar userCalendar = userCalendarService.getUserCalendarForUser(calendarId, user);
            auditParamsBuilder.param("calendarName", userCalendar.getName());
            this.calendarService.deleteCalendarShareLink(new UserCalendar(calendarId), user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    // Serves the ICS file for a share link. calendarService builds the calendar from a
    // UserCalendar made from the link id string, ical4j's CalendarOutputter writes it to memory,
    // and the bytes are sent as an attachment.
    @GetMapping({"share/link/{shareLinkId}"})
    public ResponseEntity<byte[]> getCalendarIcalResource(@PathVariable String shareLinkId) {
        // No current user is read here. The share link id alone selects the calendar that is
        // exported.
        net.fortuna.ical4j.model.Calendar icalCalendar = calendarService.buildIcalCalendar(new UserCalendar(shareLinkId));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        CalendarOutputter outputter = new CalendarOutputter();
        try {
            outputter.output(icalCalendar, byteArrayOutputStream);
        } catch (IOException e) {
            log.error("Error on creating ICS file for resource " + shareLinkId, e);
            // An IOException ends the request with status 500 and no body, after logging the error
            // together with the link id.
            return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        byte[] icalBytes = byteArrayOutputStream.toByteArray();
        String fileFormat = ".ics";
        HttpHeaders headers = new HttpHeaders();
        // text/calendar is the media type for iCalendar data, so clients can open the download as
        // a calendar.
        headers.setContentType(MediaType.parseMediaType("text/calendar"));
        // The file name is the link id plus ".ics". For example, a link id of "a1b2" gives
        // "a1b2.ics".
        headers.setContentDisposition(ContentDisposition.attachment().filename(shareLinkId + fileFormat).build());
        return new ResponseEntity(icalBytes, headers, HttpStatus.OK);
    }

    // Lists the caller's invitations whose status is still UNKNOWN, each mapped with the caller.
    @GetMapping("invitations/status/unknown")
    public List<EventInvitationDto> getInvitationsWithUnknownStatus() {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        return userCalendarService.getInvitationsByStatusForUser(user, EventInvitationStatus.UNKNOWN).stream()
                .map(invitation -> calendarMapper.toEventInvitationDto(invitation, user))
                .toList();
    }

    // Accepts an invitation. A participant built from invitationId is passed to the service with
    // the caller, and the participant it returns is mapped to the response. Both audits hold only
    // the id.
    @PatchMapping("invitations/{invitationId}/accept")
    public EventParticipantDto acceptEventInvitation(@PathVariable Long invitationId, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ACCEPT_USER_CALENDAR_EVENT_INVITATION)
                .params(new AuditParamsBuilder()
                        .param("id", invitationId)
                        .build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            UserCalendarEventParticipant userCalendarEventInvitation = userCalendarService.acceptUserCalendarEventInvitation(new UserCalendarEventParticipant(invitationId), user);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return calendarMapper.toEventParticipantDto(userCalendarEventInvitation);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // Mirrors acceptEventInvitation, but calls the decline service and records the decline audit
    // type.
    @PatchMapping("invitations/{invitationId}/decline")
    public EventParticipantDto declineEventInvitation(@PathVariable Long invitationId, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DECLINE_USER_CALENDAR_EVENT_INVITATION)
                .params(new AuditParamsBuilder()
                        .param("id", invitationId)
                        .build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            UserCalendarEventParticipant userCalendarEventInvitation = userCalendarService.declineUserCalendarEventInvitation(new UserCalendarEventParticipant(invitationId), user);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return calendarMapper.toEventParticipantDto(userCalendarEventInvitation);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // Answers whether the named user is free between the two times. The bounds are plain strings
    // converted by calendarDateConverter rather than ISO values bound by Spring. excludedEventId
    // is null when absent and goes to the service unchanged.
    @GetMapping("isUserAvailable")
    public boolean isUserAvailableDuringInterval(@RequestParam String userId, @RequestParam String fromDateTime, @RequestParam String toDateTime, @RequestParam boolean allDay, @RequestParam(required = false) Long excludedEventId) {
        // Availability is checked for the user named in the request, not for the caller. Both
        // bounds are converted using the same allDay flag.
        User user = userService.getUser(userId);
        return userCalendarAvailabilityService.isUserAvailableDuringInterval(user, calendarDateConverter.toLocalDateTime(fromDateTime, allDay), calendarDateConverter.toLocalDateTime(toDateTime, allDay), allDay, excludedEventId);
    }

    @GetMapping({"{calendarId}/resource/tree"})
    public List<CalendarResourceTreeNode> getCalendarResourceTree(@PathVariable Long calendarId, @RequestParam(required = false) List<Long> allowedInactiveResources) {
        // Only the user name is passed here, unlike the other endpoints, which load a User first.
        String username = UserContext.current().getUser().getUserName();
        // allowedInactiveResources is null, not an empty list, when the parameter is absent, and
        // it is passed on unchanged.
        return userCalendarService.getResourceTreeForCalendar(calendarId, username, allowedInactiveResources);
    }

    // Returns the count from countCalendarEventsOwnedByUser for the given calendar and the caller.
    @GetMapping({"{calendarId}/events/count"})
    public long countEventsOwnedByUser(@PathVariable Long calendarId) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        return userCalendarService.countCalendarEventsOwnedByUser(calendarId, user);
    }

    // The handler returns void, so a successful call answers with an empty body.
    @PatchMapping({"{calendarId}/events/{eventId}/hide", "events/{eventId}/hide"})
    public void hideUserCalendarEvent(@PathVariable(required = false) Long calendarId, @PathVariable Long eventId, HttpServletRequest request) {
        // Hides an event for the caller. The audit carries only the event id, on success and on
        // failure.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_HIDE_USER_CALENDAR_EVENT)
                .params(new AuditParamsBuilder()
                        .param("id", eventId)
                        .build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            userCalendarService.hideUserCalendarEvent(eventId, user);
            request.setAttribute("audit", auditBuilder.buildSuccess());
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // Counts the caller's events that use a resource. resourceId is a required primitive long, so
    // a missing or non-numeric value fails during binding.
    @GetMapping("/events/countByResource")
    public long countEventsUsedByResource(@RequestParam long resourceId, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime) {
        // Either bound may be null. Nulls are passed through to the service unchanged.
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        return this.userCalendarService.countEventsUsedByResourceInPeriod(resourceId, user, fromDateTime, toDateTime);
    }

    // Cancels the caller's events that use a resource. It is a POST that answers with an empty
    // body on success.
    @PostMapping("/events/cancelByResource")
    public void cancelEventsUsedByResource(@RequestParam long resourceId, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime, HttpServletRequest request) {
        // The bounds go into the audit as given, so either one may be null there.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CANCEL_USER_CALENDAR_EVENTS_BY_RESOURCE)
                .params(new AuditParamsBuilder()
                        .param("resourceId", resourceId)
                        .param("fromDateTime", fromDateTime)
                        .param("toDateTime", toDateTime)
                        .build());
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The cancellation covers events that use the resource within the optional period.
            userCalendarService.cancelUserEventsUsingResourceInPeriod(resourceId, user, fromDateTime, toDateTime);
            request.setAttribute("audit", auditBuilder.buildSuccess());
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    private String buildShareCalendarUrl(String shareLinkId) {
        // This path must stay in step with the share/link/{shareLinkId} mapping of
        // getCalendarIcalResource. The link is built from the current request's context path. For
        // example, a context path of "/app" with id "x1" ends in
        // "/app/api/calendar/user/share/link/x1".
        return ServletUriComponentsBuilder.fromCurrentContextPath().path("/api/calendar/user/share/link/{shareLinkId}").buildAndExpand(shareLinkId).toUriString();
    }

    // The allDay flag is used to convert both ends and is also stored on the exclusion.
    private RecurrenceEventExclusion buildRecurrenceEventExclusion(String startDateTime, String endDateTime, boolean allDay, Long eventId) {
        // eventId ties the exclusion to the series being edited. startDateTimeUTC and
        // endDateTimeUTC receive the converter's output directly.
        return RecurrenceEventExclusion.builder()
                .startDateTimeUTC(this.calendarDateConverter.toLocalDateTime(startDateTime, allDay))
                .endDateTimeUTC(this.calendarDateConverter.toLocalDateTime(endDateTime, allDay))
                .allDay(allDay)
                .eventId(eventId)
                .build();
    }

    // Snapshot of the three audited calendar settings. It is used for create, and for update
    // before the diff.
    private Map<String, Object> paramsFromUserCalendar(UserCalendar userCalendar) {
        return new AuditParamsBuilder()
                .param("name", userCalendar.getName())
                .param("color", userCalendar.getColor())
                .param("resourceGroupsIds", userCalendar.getResourceGroupsIds())
                .build();
    }

    // The same three settings as old/new pairs, for the update audit.
    private Map<String, Object> paramsFromUserCalendar(UserCalendar oldUserCalendar, UserCalendar newUserCalendar) {
        return new AuditParamsBuilder()
                .param("name", oldUserCalendar.getName(), newUserCalendar.getName())
                .param("color", oldUserCalendar.getColor(), newUserCalendar.getColor())
                .param("resourceGroupsIds", oldUserCalendar.getResourceGroupsIds(), newUserCalendar.getResourceGroupsIds())
                .build();
    }

    // Event snapshot for the audit. Calendar and resources become "id:name" strings through
    // service lookups, participants become user names, and recurrent records whether a recurrence
    // definition exists.
    private Map<String, Object> paramsFromUserCalendarEvent(UserCalendarEvent userCalendarEvent, User user) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("calendar", getCalendar(userCalendarEvent, user))
                .param("title", userCalendarEvent.getTitle())
                .param("description", userCalendarEvent.getDescription())
                .param("allDay", userCalendarEvent.isAllDay())
                .param("startDateTimeUTC", userCalendarEvent.getStartDateTimeUTC())
                .param("endDateTimeUTC", userCalendarEvent.getEndDateTimeUTC())
                .param("recurrent", userCalendarEvent.getRecurrenceDefinition() != null)
                .param("participants", getParticipants(userCalendarEvent))
                .param("resources", getResources(userCalendarEvent))
                .param("timeZone", userCalendarEvent.getTimeZone());

        // Duration and pattern are added only for recurrent events, so the audit of a one-off
        // event has no such keys.
        Integer durationMinutes = getDurationMinutes(userCalendarEvent);
        if (durationMinutes != null) {
            auditParamsBuilder.param("durationMinutes", durationMinutes);
        }
        String recurrencePattern = getRecurrencePattern(userCalendarEvent);
        if (recurrencePattern != null) {
            auditParamsBuilder.param("recurrencePattern", recurrencePattern);
        }
        return auditParamsBuilder.build();
    }

    // Old/new form of the snapshot above. Here durationMinutes and recurrencePattern are always
    // included, with null on any side that is not recurrent, and the pattern pair alone gets an
    // extra "\n" argument.
    private Map<String, Object> paramsFromUserCalendarEvent(UserCalendarEvent oldUserCalendarEvent, UserCalendarEvent newUserCalendarEvent, User user) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("calendar", getCalendar(oldUserCalendarEvent, user), getCalendar(newUserCalendarEvent, user))
                .param("title", oldUserCalendarEvent.getTitle(), newUserCalendarEvent.getTitle())
                .param("description", oldUserCalendarEvent.getDescription(), newUserCalendarEvent.getDescription())
                .param("allDay", oldUserCalendarEvent.isAllDay(), newUserCalendarEvent.isAllDay())
                .param("startDateTimeUTC", oldUserCalendarEvent.getStartDateTimeUTC(), newUserCalendarEvent.getStartDateTimeUTC())
                .param("endDateTimeUTC", oldUserCalendarEvent.getEndDateTimeUTC(), newUserCalendarEvent.getEndDateTimeUTC())
                .param("recurrent", oldUserCalendarEvent.getRecurrenceDefinition() != null, newUserCalendarEvent.getRecurrenceDefinition() != null)
                .param("durationMinutes", getDurationMinutes(oldUserCalendarEvent), getDurationMinutes(newUserCalendarEvent))
                .param("recurrencePattern", getRecurrencePattern(oldUserCalendarEvent), getRecurrencePattern(newUserCalendarEvent), "\n")
                .param("participants", getParticipants(oldUserCalendarEvent), getParticipants(newUserCalendarEvent))
                .param("resources", getResources(oldUserCalendarEvent), getResources(newUserCalendarEvent))
                .param("timeZone", oldUserCalendarEvent.getTimeZone(), newUserCalendarEvent.getTimeZone());

        return auditParamsBuilder.build();
    }

    // This returns "" when the event's calendar has no id, for example on a mapped request that
    // has not been stored. Otherwise it returns "id:name", such as "12:Work", which costs one
    // calendar lookup per call.
    private String getCalendar(UserCalendarEvent userCalendarEvent, User user) {
        Long calendarId = userCalendarEvent.getCalendar().getId();
        if (calendarId == null) {
            return "";
        }
        // The calendar is looked up through getUserCalendarForUser; if that throws, the audit step
        // that called this throws with it.
        UserCalendar userCalendar = userCalendarService.getUserCalendarForUser(userCalendarEvent.getCalendar().getId(), user);
        return  calendarId + ":" + userCalendar.getName();
    }

    private Integer getDurationMinutes(UserCalendarEvent userCalendarEvent) {
        // This is null when the event is not recurrent.
        return Optional.ofNullable(userCalendarEvent.getRecurrenceDefinition())
                .map(RecurrenceDefinition::durationMinutes)
                .orElse(null);
    }

    // Null when the event is not recurrent. The update diff passes such nulls through, while the
    // single-event snapshot skips them.
    private String getRecurrencePattern(UserCalendarEvent userCalendarEvent) {
        return Optional.ofNullable(userCalendarEvent.getRecurrenceDefinition())
                .map(RecurrenceDefinition::recurrencePattern)
                .orElse(null);
    }

    // Null participants give an empty list. Each participant contributes its user's name, so a
    // participant without a user fails here.
    private List<String> getParticipants(UserCalendarEvent userCalendarEvent) {
        return Optional.ofNullable(userCalendarEvent.getParticipants())
                .stream()
                .flatMap(Collection::stream)
                .map(UserCalendarEventParticipant::getUser)
                .map(User::getUserName)
                .toList();
    }

    // Null resource ids give "". Otherwise ids and names are joined with commas, for example
    // "3:Room A,7:Projector", with one service lookup per id.
    private String getResources(UserCalendarEvent userCalendarEvent) {
        return Optional.ofNullable(userCalendarEvent.getResourceIds()).orElse(new ArrayList<>())
                .stream()
                .map(resourceId -> {
                    // Each id costs one lookup through calendarResourceService, and the name comes
                    // from the returned resource.
                    CalendarResource calendarResource = calendarResourceService.getCalendarResource(resourceId);
                    return resourceId + ":" + calendarResource.getName();
                })
                .collect(Collectors.joining(","));
    }

    // This is the request body of updateRecurrenceUserEvent. The JSON keys must match the two
    // component names.
    private record UpdateRecurrenceUserEventDto(UserCalendarEventDto userCalendarEventDto, ModifyRecurrenceEventDto modifyRecurrenceEventDto) {}
}
