package com.valdador.pwfl.calendar.support;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Component;

/**
 * Dates of the calendar API and the UTC date-times that events keep. Date-times travel as ISO text
 * with an offset ("2026-12-20T10:00:00+01:00", read as UTC when it has none); all-day values as
 * their day ("2026-12-20").
 */
@Component
public class CalendarDateConverter {

    public LocalDateTime toLocalDateTime(String dateTime, boolean allDay) {
        if (dateTime == null) {
            return null;
        }
        if (allDay) {
            return LocalDate.parse(dateTime.substring(0, 10)).atStartOfDay();
        }
        try {
            return OffsetDateTime.parse(dateTime).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(dateTime);
        }
    }

    public LocalDateTime toLocalDateTime(OffsetDateTime dateTime) {
        return dateTime == null ? null : dateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    public String toString(LocalDateTime utc, boolean allDay) {
        if (utc == null) {
            return null;
        }
        return allDay ? utc.toLocalDate().toString() : utc.atOffset(ZoneOffset.UTC).toString();
    }
}
