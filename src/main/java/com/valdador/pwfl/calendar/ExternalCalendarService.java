/*
 * Keeps calendars read from iCal URLs. The raw iCal text is fetched over HTTP and stored on the
 * entity, and events are computed from that stored copy on each request. Creating a calendar,
 * changing its URL and an explicit sync all fetch. A body that does not parse as iCal fails the
 * call and leaves the stored data unchanged. Access goes through the share service: owners and
 * users it is shared with can read, while updating and deleting also require ownership.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.calendar.share.ExternalCalendarShareService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calendars read from iCal URLs. Their data is fetched when they are made and on each sync.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class ExternalCalendarService {

    private final SessionFactory sessionFactory;
    private final ExternalCalendarShareService externalCalendarShareService;

    /**
     * @throws ServiceException when the URL gives no iCal data
     */
    public ExternalCalendar createExternalCalendar(ExternalCalendar calendar) {
        // Fetching before persisting means a URL without readable iCal data throws, and nothing is
        // stored.
        sync(calendar);
        sessionFactory.getCurrentSession().persist(calendar);
        return calendar;
    }

    public ExternalCalendar updateExternalCalendar(Long id, ExternalCalendar calendar) {
        ExternalCalendar stored = getExternalCalendarForUser(id, calendar.getOwner());
        // The share lookup also admits users the calendar is shared with; this narrows updates to
        // the owner and reports others as not found.
        if (!UserCalendarService.owns(stored, calendar.getOwner())) {
            throw new CalendarNotFoundException("calendar", id);
        }
        stored.setName(calendar.getName());
        stored.setColor(calendar.getColor());
        // Only a changed URL triggers a fetch; renaming or recolouring keeps the stored data and
        // lastSync as they were.
        if (!stored.getUrl().equals(calendar.getUrl())) {
            stored.setUrl(calendar.getUrl());
            sync(stored);
        }
        return stored;
    }

    /**
     * @throws CalendarNotFoundException unless the calendar is the user's or shared with the user
     */
    @Transactional(readOnly = true)
    public ExternalCalendar getExternalCalendarForUser(Long id, User user) {
        return externalCalendarShareService.getCalendarForUser(ExternalCalendar.class, id, user);
    }

    public void deleteExternalCalendar(Long id, User user) {
        ExternalCalendar calendar = getExternalCalendarForUser(id, user);
        if (!UserCalendarService.owns(calendar, user)) {
            throw new CalendarNotFoundException("calendar", id);
        }
        // Shares are removed before the calendar, and only after the ownership check.
        externalCalendarShareService.deleteShares(id);
        sessionFactory.getCurrentSession().remove(calendar);
    }

    /**
     * The occurrences of the fetched events within the interval.
     */
    @Transactional(readOnly = true)
    public List<CalendarEvent> getEventsForExternalCalendarByInterval(Long id, User user, OffsetDateTime from, OffsetDateTime to,
                                                                      TimeZone timeZone) {
        ExternalCalendar calendar = getExternalCalendarForUser(id, user);
        // The interval is built from the instants of from and to, so their offsets are honoured.
        Period interval = new Period(new DateTime(Date.from(from.toInstant())), new DateTime(Date.from(to.toInstant())));
        List<CalendarEvent> events = new ArrayList<>();
        for (Object component : parse(calendar.getIcalData()).getComponents(Component.VEVENT)) {
            VEvent event = (VEvent) component;
            // An event whose DTSTART holds a plain date rather than a date-time is treated as
            // all-day.
            boolean allDay = !(event.getStartDate().getDate() instanceof DateTime);
            // ical4j expands recurrence rules and drops excluded dates, giving one period for each
            // occurrence that overlaps the interval. A non-recurring event gives at most one
            // period.
            PeriodList occurrences = event.calculateRecurrenceSet(interval);
            for (Object occurrence : occurrences) {
                Period period = (Period) occurrence;
                // Every occurrence of an event shares the event's Uid as its id; a missing Uid,
                // summary or description becomes null.
                events.add(CalendarEvent.builder()
                        .id(event.getUid() == null ? null : event.getUid().getValue())
                        .title(event.getSummary() == null ? null : event.getSummary().getValue())
                        .description(event.getDescription() == null ? null : event.getDescription().getValue())
                        .allDay(allDay)
                        .startDateTimeUTC(utc(period.getStart()))
                        .endDateTimeUTC(utc(period.getEnd()))
                        .build());
            }
        }
        return events;
    }

    /**
     * Fetches the calendar's iCal data again.
     */
    public void syncCalendar(Long id) {
        ExternalCalendar calendar = sessionFactory.getCurrentSession().get(ExternalCalendar.class, id);
        if (calendar == null) {
            throw new CalendarNotFoundException("calendar", id);
        }
        sync(calendar);
    }

    /**
     * The body is parsed before it is stored, so unreadable data never replaces the previous copy.
     * A malformed URL, an I/O failure or a parse failure all become one ServiceException naming
     * the URL.
     */
    private void sync(ExternalCalendar calendar) {
        try {
            // With Redirect.NORMAL the client follows redirects, except from HTTPS to HTTP.
            HttpResponse<String> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(calendar.getUrl())).build(), HttpResponse.BodyHandlers.ofString());
            parse(response.body());
            calendar.setIcalData(response.body());
            calendar.setLastSync(new Date());
        } catch (IOException | IllegalArgumentException | ServiceException e) {
            throw new ServiceException(MessageHelper.getMessage("Nie_mozna_odczytac_kalendarza", calendar.getUrl()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null data is read as empty text. Parse and read errors are rethrown as ServiceException,
     * which sync then maps to its own message.
     */
    private static net.fortuna.ical4j.model.Calendar parse(String data) {
        try {
            return new CalendarBuilder().build(new StringReader(data == null ? "" : data));
        } catch (IOException | ParserException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * An all-day date stays the date written in the file, in every time zone: ical4j reads it as its
     * midnight in UTC.
     */
    private static LocalDateTime utc(DateTime dateTime) {
        return LocalDateTime.ofInstant(dateTime.toInstant(), ZoneOffset.UTC);
    }
}
