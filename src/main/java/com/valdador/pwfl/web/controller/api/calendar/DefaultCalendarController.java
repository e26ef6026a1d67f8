/*
 * Serves the signed-in user's default calendar over REST under calendar/default: listing events in
 * a time window, creating an event, and reading, generating or deleting the link under which the
 * calendar can be fetched as an iCalendar file. The user-facing endpoints resolve the current user
 * through UserContext and UserService and wrap that user in a DefaultCalendar for the calendar
 * services. The iCalendar download instead wraps the share link id taken from the path. Event
 * creation and the link changes build an audit record up front and set its success or failure form
 * as the request attribute "audit" before returning or rethrowing. CalendarMapper converts between
 * the DTO and the domain event, and the private helpers flatten an event into audit params.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_DELETE_USER_CALENDAR_SHARE_LINK;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_GENERATE_USER_CALENDAR_SHARE_LINK;
import static org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME;
import static org.springframework.http.HttpStatus.CREATED;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.OK;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.CalendarService;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.DefaultCalendarService;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.web.dto.calendar.event.UserCalendarEventDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import net.fortuna.ical4j.data.CalendarOutputter;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@RestController
@RequestMapping("calendar/default")
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
@Api(hidden = true)
public class DefaultCalendarController {

	private static final Logger log = LoggerFactory.getLogger(DefaultCalendarController.class);

	private static final String AUDIT_ATTR = "audit";

	private final CalendarService calendarService;
	private final DefaultCalendarService defaultCalendarService;
	private final UserService userService;
	private final CalendarMapper calendarMapper;
	private final CalendarResourceService calendarResourceService;

	@GetMapping("events")
	public List<UserCalendarEventDto> getEventsForDefaultCalendar(
			@RequestParam @DateTimeFormat(iso = DATE_TIME) OffsetDateTime fromDateTime,
			@RequestParam @DateTimeFormat(iso = DATE_TIME) OffsetDateTime toDateTime) {
		// The user is loaded with the extra "groups" argument, and that same user object goes to
		// both the service and the mapper for every event returned.
		var user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
		return defaultCalendarService.getEventsForDefaultCalendarByInterval(user, fromDateTime, toDateTime).stream()
				.map(event -> calendarMapper.toUserCalendarEventDto(event, user))
				.toList();
	}

	@PostMapping("events")
	@ResponseStatus(CREATED)
	public UserCalendarEventDto createEventForDefaultCalendar(@RequestBody UserCalendarEventDto userCalendarEventDto,
															  HttpServletRequest request)
			throws InvalidRecurrenceRuleException {
		// Params start empty, so if the user lookup or the DTO mapping fails, the failure audit
		// carries no params.
		var auditParamsBuilder = new AuditParamsBuilder();
		var auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_CREATE_USER_CALENDAR_EVENT);

		try {
			var user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
			var userCalendarEvent = calendarMapper.toUserCalendarEvent(userCalendarEventDto);
			// The mapped input is recorded before the service call, so a failure inside
			// createEvent still audits what was submitted.
			auditParamsBuilder.params(paramsFromUserCalendarEvent(userCalendarEvent));

			var createdDefaultCalendarEvent = defaultCalendarService.createEvent(user, userCalendarEvent);
			// The created event's params are added afterwards, so the success audit holds the
			// values as stored.
			auditParamsBuilder.params(paramsFromUserCalendarEvent(createdDefaultCalendarEvent));
			request.setAttribute(AUDIT_ATTR, auditBuilder.params(auditParamsBuilder.build()).buildSuccess());

			return calendarMapper.toUserCalendarEventDto(createdDefaultCalendarEvent, user);
		} catch (Exception e) {
			request.setAttribute(AUDIT_ATTR, auditBuilder.params(auditParamsBuilder.build()).buildFailure());
			throw e;
		}
	}

	// Returns null rather than an error when the user's calendar has no share link yet; otherwise
	// it returns the full download URL.
	@Nullable
	@GetMapping("share/link")
	public String getCalendarShareLink() {
		var user = userService.getUser(UserContext.current().getUser().getUserName());
		var calendar = calendarService.getCalendarForUser(new DefaultCalendar(user), user);

		return calendar.getShareLinkId() != null ? buildShareCalendarUrl(calendar.getShareLinkId()) : null;
	}

	@GetMapping("share/link/generate")
	public String generateCalendarShareLink(HttpServletRequest request) {
		// The params carry an "id" key with a null value, and neither the success nor the failure
		// path adds the generated link id.
		var auditBuilder = AuditBuilder.getInstance()
				.type(AUDIT_GENERATE_USER_CALENDAR_SHARE_LINK)
				.params(new AuditParamsBuilder().param("id", null).build());

		try {
			var user = userService.getUser(UserContext.current().getUser().getUserName());
			// The service returns the new link id, which is then turned into the download URL
			// returned to the caller.
			var shareLinkId = calendarService.generateCalendarShareLink(new DefaultCalendar(user), user);

			request.setAttribute(AUDIT_ATTR, auditBuilder.buildSuccess());

			return buildShareCalendarUrl(shareLinkId);
		} catch (Exception e) {
			request.setAttribute(AUDIT_ATTR, auditBuilder.buildFailure());
			throw e;
		}
	}

	@DeleteMapping("share/link")
	public RestResult deleteCalendarShareLink(HttpServletRequest request) {
		var auditBuilder = AuditBuilder.getInstance()
				.type(AUDIT_DELETE_USER_CALENDAR_SHARE_LINK)
				.params(new AuditParamsBuilder().param("id", null).build());

		try {
			var user = userService.getUser(UserContext.current().getUser().getUserName());
			calendarService.deleteCalendarShareLink(new DefaultCalendar(user), user);

			request.setAttribute(AUDIT_ATTR, auditBuilder.buildSuccess());
			return new RestResult(true);
		} catch (Exception e) {
			request.setAttribute(AUDIT_ATTR, auditBuilder.buildFailure());
			throw e;
		}
	}

	// No user lookup happens here: the calendar is chosen only by the share link id from the path.
	// It is written into memory with ical4j's CalendarOutputter.
	@GetMapping("share/link/{shareLinkId}")
	public ResponseEntity<byte[]> getCalendarIcalResource(@PathVariable String shareLinkId) {
		var icalCalendar = calendarService.buildIcalCalendar(new DefaultCalendar(shareLinkId));
		var byteArrayOutputStream = new ByteArrayOutputStream();
		var outputter = new CalendarOutputter();

		try {
			// An IOException while writing is logged with the link id and turned into a bare 500
			// response with no body.
			outputter.output(icalCalendar, byteArrayOutputStream);
		} catch (IOException e) {
			log.error("Error on creating ICS file for resource " + shareLinkId, e);
			return new ResponseEntity<>(INTERNAL_SERVER_ERROR);
		}

		var icalBytes = byteArrayOutputStream.toByteArray();
		var fileFormat = ".ics";
		var headers = new HttpHeaders();
		headers.setContentType(MediaType.parseMediaType("text/calendar"));
		// The file is offered as an attachment named after the link id; for example link id abc
		// gives abc.ics.
		headers.setContentDisposition(ContentDisposition.attachment().filename(shareLinkId + fileFormat).build());

		return new ResponseEntity<>(icalBytes, headers, OK);
	}

	// Points at this controller's share/link/{shareLinkId} mapping with an /api prefix added. For
	// example, context path /app and id abc give a URL ending in
	// /app/api/calendar/default/share/link/abc.
	private String buildShareCalendarUrl(String shareLinkId) {
		return ServletUriComponentsBuilder.fromCurrentContextPath()
				.path("/api/calendar/default/share/link/{shareLinkId}")
				.buildAndExpand(shareLinkId)
				.toUriString();
	}

	private Map<String, Object> paramsFromUserCalendarEvent(UserCalendarEvent userCalendarEvent) {
		// The core fields are passed as they are, even when null. durationMinutes and
		// recurrencePattern come from the recurrence definition, so they are added only when the
		// event has one.
		var auditParamsBuilder = new AuditParamsBuilder()
				.param("title", userCalendarEvent.getTitle())
				.param("description", userCalendarEvent.getDescription())
				.param("allDay", userCalendarEvent.isAllDay())
				.param("startDateTimeUTC", userCalendarEvent.getStartDateTimeUTC())
				.param("endDateTimeUTC", userCalendarEvent.getEndDateTimeUTC())
				.param("recurrent", userCalendarEvent.getRecurrenceDefinition() != null)
				.param("participants", getParticipants(userCalendarEvent))
				.param("resources", getResources(userCalendarEvent))
				.param("timeZone", userCalendarEvent.getTimeZone());

		var durationMinutes = getDurationMinutes(userCalendarEvent);
		if (durationMinutes != null) {
			auditParamsBuilder.param("durationMinutes", durationMinutes);
		}

		var recurrencePattern = getRecurrencePattern(userCalendarEvent);
		if (recurrencePattern != null) {
			auditParamsBuilder.param("recurrencePattern", recurrencePattern);
		}

		return auditParamsBuilder.build();
	}

	// Null when the event has no recurrence definition, which keeps "durationMinutes" out of the
	// audit params.
	private Integer getDurationMinutes(UserCalendarEvent userCalendarEvent) {
		return Optional.ofNullable(userCalendarEvent.getRecurrenceDefinition())
				.map(RecurrenceDefinition::durationMinutes)
				.orElse(null);
	}

	// Null for a non-recurring event, so "recurrencePattern" is left out of the audit params.
	private String getRecurrencePattern(UserCalendarEvent userCalendarEvent) {
		return Optional.ofNullable(userCalendarEvent.getRecurrenceDefinition())
				.map(RecurrenceDefinition::recurrencePattern)
				.orElse(null);
	}

	// A null participant list yields an empty list; each participant is reduced to its user's user
	// name.
	private List<String> getParticipants(UserCalendarEvent userCalendarEvent) {
		return Optional.ofNullable(userCalendarEvent.getParticipants()).stream()
				.flatMap(Collection::stream)
				.map(UserCalendarEventParticipant::getUser)
				.map(User::getUserName)
				.toList();
	}

	// Each resource id costs one service lookup to add its name, giving text such as "4:Room
	// A,9:Projector"; a null or empty id list yields an empty string.
	private String getResources(UserCalendarEvent userCalendarEvent) {
		return Optional.ofNullable(userCalendarEvent.getResourceIds()).orElse(new ArrayList<>()).stream()
				.map(resourceId -> {
					var calendarResource = calendarResourceService.getCalendarResource(resourceId);
					return resourceId + ":" + calendarResource.getName();
				})
				.collect(Collectors.joining(","));
	}


}
