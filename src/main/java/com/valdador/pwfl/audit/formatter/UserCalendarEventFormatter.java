/*
 * Turns the raw key/value data of a user calendar event audit record into an ordered map of
 * display values keyed by AuditParamsNames constant names. format reads eighteen fixed keys, skips
 * blank ones except the calendar, and routes each value through an inherited Formatter helper,
 * some with a per-value translator from this class. The calendar and resources are resolved to
 * translated names through services taken from SpringContext, the delete status becomes a message,
 * and start and end instants are shown in the event's time zone. The date helpers expect start,
 * end, allDay and timeZone to hold either one value each or an old;new pair each.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.calendar.DeleteUserEventResult;
import com.valdador.pwfl.calendar.UserCalendarService;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslationService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class UserCalendarEventFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UserCalendarEventFormatter.class);
	
	private final String idKey = "id";
	private final String calendarKey = "calendar";
	private final String titleKey = "title";
	private final String descriptionKey = "description";
	private final String allDayKey = "allDay";
	private final String startDateTimeUTCKey = "startDateTimeUTC";
	private final String endDateTimeUTCKey = "endDateTimeUTC";
	private final String recurrentKey = "recurrent";
	private final String durationMinutesKey = "durationMinutes";
	private final String recurrencePatternKey = "recurrencePattern";
	private final String participantsKey = "participants";
	private final String resourcesKey = "resources";
	private final String timeZoneKey = "timeZone";
	private final String deleteStatusKey = "deleteStatus";
	private final String modifyTypeKey = "modifyType";
	private final String modifyRecurrenceStartDateTimeKey = "modifyRecurrenceStartDateTime";
	private final String modifyRecurrenceEndDateTimeKey = "modifyRecurrenceEndDateTime";
	private final String modifyRecurrenceAllDayKey = "modifyRecurrenceAllDay";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		try {
			String id = data.get(this.idKey);
			String calendar = data.get(this.calendarKey);
			String title = data.get(this.titleKey);
			String description = data.get(this.descriptionKey);
			String allDay = data.get(this.allDayKey);
			String startDateTimeUTC = data.get(this.startDateTimeUTCKey);
			String endDateTimeUTC = data.get(this.endDateTimeUTCKey);
			String recurrent = data.get(this.recurrentKey);
			String durationMinutes = data.get(this.durationMinutesKey);
			String recurrencePattern = data.get(this.recurrencePatternKey);
			String participants = data.get(this.participantsKey);
			String resources = data.get(this.resourcesKey);
			String timeZone = data.get(this.timeZoneKey);
			String deleteStatus = data.get(this.deleteStatusKey);
			String modifyType = data.get(this.modifyTypeKey);
			String modifyRecurrenceStartDateTime = data.get(this.modifyRecurrenceStartDateTimeKey);
			String modifyRecurrenceEndDateTime = data.get(this.modifyRecurrenceEndDateTimeKey);
			String modifyRecurrenceAllDay = data.get(this.modifyRecurrenceAllDayKey);

			LinkedHashMap<String, String> values = new LinkedHashMap<>();

			// Each value below is skipped when null, empty or whitespace, except the calendar,
			// which gets an entry in both branches.
			if (StringUtils.isNotBlank(id)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_ID.name(), formatTextValueChange(id));
			}
			
			if (StringUtils.isNotBlank(calendar)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), formatTextValueChange(calendar, this::translateCalendar));
			} else {
				// With no calendar in the data, the entry shows the message under the same key
				// that translateCalendar uses for a blank value.
				values.put(AuditParamsNames.CALENDAR_EVENT_CALENDAR.name(), MessageHelper.getMessage("Moj_kalendarz"));
			}
			
			if (StringUtils.isNotBlank(title)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_TITLE.name(), formatTextValueChange(title));
			}
			
			if (StringUtils.isNotBlank(description)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_DESCRIPTION.name(), formatTextValueChange(description));
			}
			
			if (StringUtils.isNotBlank(allDay)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_ALL_DAY.name(), translateBooleanValue(allDay, LocaleContextHolder.getLocale()));
			}
			
			if (StringUtils.isNotBlank(startDateTimeUTC)) {
				// allDay and timeZone are passed raw, so when the start holds an old;new pair they
				// must hold matching pairs too; see the two-string formatDate.
				values.put(AuditParamsNames.CALENDAR_EVENT_START_DATE_TIME_UTC.name(), formatDate(startDateTimeUTC, allDay, timeZone));
			}
			
			if (StringUtils.isNotBlank(endDateTimeUTC)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_END_DATE_TIME_UTC.name(), formatDate(endDateTimeUTC, allDay, timeZone));
			}
			
			if (StringUtils.isNotBlank(recurrent)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_RECURRENT.name(), translateBooleanValue(recurrent, LocaleContextHolder.getLocale()));
			}
			
			if (StringUtils.isNotBlank(durationMinutes)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_DURATION_MINUTES.name(), formatTextValueChange(durationMinutes));
			}
			
			if (StringUtils.isNotBlank(recurrencePattern)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_RECURRENCE_PATTERN.name(), formatTextValueChange(recurrencePattern, "\n"));
			}
			
			if (StringUtils.isNotBlank(participants)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_PARTICIPANTS.name(), formatTextValueChange(participants));
			}
			
			if (StringUtils.isNotBlank(resources)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_RESOURCES.name(), formatTextValueChange(resources, this::translateResources));
			}
			
			if (StringUtils.isNotBlank(timeZone)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_TIMEZONE.name(), formatTextValueChange(timeZone));
			}
			
			if (StringUtils.isNotBlank(deleteStatus)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_DELETE_STATUS.name(), formatTextValueChange(deleteStatus, this::getDeleteStatusTranslation));
			}
			
			if (StringUtils.isNotBlank(modifyType)) {
				values.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_TYPE.name(), formatTextValueChange(modifyType));
			}
			
			if (StringUtils.isNotBlank(modifyRecurrenceStartDateTime)) {
				// Recurrence modification dates go to formatTextValueChange as they are, without
				// the time-zone conversion applied to start and end.
				values.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_START_DATE_TIME.name(), formatTextValueChange(modifyRecurrenceStartDateTime));
			}
			
			if (StringUtils.isNotBlank(modifyRecurrenceEndDateTime)) {
				values.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_END_DATE_TIME.name(), formatTextValueChange(modifyRecurrenceEndDateTime));
			}
			
			if (StringUtils.isNotBlank(modifyRecurrenceAllDay)) {
				values.put(AuditParamsNames.CALENDAR_MODIFY_RECURRENCE_ALL_DAY.name(), translateBooleanValue(modifyRecurrenceAllDay, LocaleContextHolder.getLocale()));
			}

			return values;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return new LinkedHashMap<>();
	}

	/**
	 * Maps a DeleteUserEventResult constant name to its message; a null or unknown name makes
	 * valueOf throw, and the raw status is returned instead.
	 */
	private String getDeleteStatusTranslation(String status) {
		try {
			DeleteUserEventResult resultStatus = DeleteUserEventResult.valueOf(status);
			String translationKey = getDeleteStatusTranslationKey(resultStatus);
			return MessageHelper.getMessage(translationKey);
		} catch (Exception ignored) { }
		
		return status;
	}
	
	private String getDeleteStatusTranslationKey(DeleteUserEventResult resultStatus) {
		// A switch expression over the enum must cover every constant, so adding a
		// DeleteUserEventResult constant needs a case here before this compiles.
		return switch (resultStatus) {
		case DELETED -> "Usuniete";
		case CANCELLED -> "Anulowane";
		};
	}
	
	/**
	 * Splits a comma-separated list of id:name pieces, translates each one, and rejoins them with
	 * a comma and a space, so "3:Room,4:Car" becomes "Room, Car" when neither id has a
	 * translation.
	 */
	private String translateResources(String resourcesString) {
		return Stream.of(resourcesString.split(","))
			.map(this::translateResource)
			.collect(Collectors.joining(", "));
	}
	
	/**
	 * Parses the part before the first colon as a numeric id and asks
	 * CalendarResourceTranslationService for the translated name; if that is blank it falls back
	 * to the second colon-separated part, then to the id itself. Without a limit the split drops a
	 * trailing empty part, so "5:" yields just "5". A piece that fails to parse, such as one with
	 * a leading space, is returned unchanged.
	 */
	private String translateResource(String resourceString) {
		try {
			List<String> resourceValues = List.of(resourceString.split(":"));
			Long resourceId = Long.valueOf(resourceValues.get(0));
			CalendarResourceTranslationService calendarResourceTranslationService = SpringContext.getBean(CalendarResourceTranslationService.class);
			String translatedName = calendarResourceTranslationService.getCalendarResourceTranslation(resourceId, TranslatedFieldType.NAME);
			if (StringUtils.isNotBlank(translatedName)) {
				return translatedName;
			}
			if (resourceValues.size() > 1) {
				return resourceValues.get(1);
			}
			return resourceValues.get(0);
		} catch (Exception ignored) { }
		
		return resourceString;
	}
	
	/**
	 * Resolves an id:name calendar string like translateResource does, but through
	 * UserCalendarService. Here the split keeps trailing empty parts, so "7:" with no translation
	 * returns an empty name rather than "7".
	 */
	private String translateCalendar(String calendarString) {
		try {
			if (StringUtils.isBlank(calendarString)) {
				return MessageHelper.getMessage("Moj_kalendarz");
			}
			List<String> calendarValues = List.of(calendarString.split(":", -1));
			Long calendarId = Long.valueOf(calendarValues.get(0));
			UserCalendarService userCalendarService = SpringContext.getBean(UserCalendarService.class);
			String translatedName = userCalendarService.getUserCalendarTranslation(calendarId, TranslatedFieldType.NAME);
			if (StringUtils.isNotBlank(translatedName)) {
				return translatedName;
			}
			if (calendarValues.size() > 1) {
				return calendarValues.get(1);
			}
			return calendarValues.get(0);
		} catch (Exception ignored) { }
		
		return calendarString;
	}

	/**
	 * Handles a single value or an old;new pair. For a pair, allDay and timeZoneId are split the
	 * same way and the parts are matched by position, giving "old > new"; a null or single-part
	 * allDay or timeZoneId throws, and the raw dateString is returned.
	 */
	private String formatDate(String dateString, String allDay, String timeZoneId) {
		try {
			if (StringUtils.isBlank(dateString)) {
				return dateString;
			}
			
			String[] dateValues = dateString.split(";", -1);
			// For a single value, Boolean.parseBoolean counts anything but "true" (ignoring case),
			// including null, as false.
			if (dateValues.length < 2) {
				return formatDate(dateString, Boolean.parseBoolean(allDay), timeZoneId);
			}
			String[] allDayValues = allDay.split(";", -1);
			String[] timeZoneIdValues = timeZoneId.split(";", -1);
			String oldDate = formatDate(dateValues[0], Boolean.parseBoolean(allDayValues[0]), timeZoneIdValues[0]);
			String newDate = formatDate(dateValues[1], Boolean.parseBoolean(allDayValues[1]), timeZoneIdValues[1]);
			
			return String.format("%s > %s", oldDate, newDate);
		} catch (Exception ignored) { }
		
		return dateString;
	}
	
	/**
	 * Parses an ISO local date-time that is taken to be UTC. All-day values keep only the date
	 * part, with no zone conversion; others are shifted into the given zone and printed with their
	 * offset, where a zero offset prints as Z. An ID that TimeZone does not recognise gives GMT,
	 * and a parse failure returns the input unchanged.
	 */
	private String formatDate(String dateString, boolean allDay, String timeZoneId) {
		try {
			LocalDateTime date = LocalDateTime.parse(dateString);
			
			if (allDay) {
				DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
				return date.format(dateFormatter);
			}
			
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			OffsetDateTime utcDate = OffsetDateTime.of(date, ZoneOffset.UTC);
			// The offset comes from the zone rules at that instant. With +02:00, 08:00 UTC shows
			// as 10:00+02:00.
			utcDate = utcDate.withOffsetSameInstant(timeZone.toZoneId().getRules().getOffset(utcDate.toInstant()));
			
			return utcDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mmZZZZZ"));
		} catch (Exception ignored) { }
		
		return dateString;
	}
	
}
