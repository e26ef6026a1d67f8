/*
 * Routes calendar operations to the service for each kind of calendar. A caller's calendar, often
 * just an id or share-link shell, is first resolved to the stored one the user may see. Deleting a
 * calendar and changing its share link go through ownCalendar, which rejects users who can see a
 * calendar but do not own it. buildIcalCalendar finds a calendar by share link and kind, with no
 * user check, and renders it as an ical4j calendar. Process and view calendars get events computed
 * from their processes. Other kinds get stored user events with recurrence rules and exclusion
 * dates.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusion;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.share.ProcessCalendarShareService;
import com.valdador.pwfl.calendar.share.ViewCalendarShareService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import org.hibernate.SessionFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What all kinds of calendars share: finding a user's calendar, share links, and the iCal feed that
 * a share link serves to anyone holding it.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class CalendarService {

    private final SessionFactory sessionFactory;
    private final UserCalendarService userCalendarService;
    private final DefaultCalendarService defaultCalendarService;
    private final ProcessCalendarService processCalendarService;
    private final ViewCalendarService viewCalendarService;
    private final ProcessCalendarShareService processCalendarShareService;
    private final ViewCalendarShareService viewCalendarShareService;
    private final VariableCalendarEvents variableCalendarEvents;

    /**
     * The stored calendar that the given one stands for, as the user may see it.
     *
     * @throws CalendarNotFoundException when the user may not see it
     */
    public Calendar getCalendarForUser(Calendar calendar, User user) {
        // Dispatch goes by the runtime subclass. For a default calendar the incoming id is ignored
        // and the user's own default calendar is returned. Any kind not matched here falls through
        // to the user-calendar lookup.
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getDefaultCalendar(user);
        }
        if (calendar instanceof ProcessCalendar) {
            return processCalendarService.getProcessCalendarForUser(calendar.getId(), user);
        }
        if (calendar instanceof ViewCalendar) {
            return viewCalendarService.getViewCalendarForUser(calendar.getId(), user);
        }
        return userCalendarService.getUserCalendarForUser(calendar.getId(), user);
    }

    /**
     * Persists the calendar exactly as passed, including whatever owner the caller set, and
     * returns the same instance, now managed by the session.
     */
    public Calendar createCalendar(Calendar calendar) {
        sessionFactory.getCurrentSession().persist(calendar);
        return calendar;
    }

    /**
     * Gives the owner's calendar of the same kind the new calendar's settings.
     */
    public Calendar updateCalendar(Long id, Calendar calendar) {
        // Loading by calendar.getClass() means the id must name a stored calendar of the same
        // subclass; a different kind loads null and gives the not-found error. Ownership is
        // compared with the owner set on the incoming object.
        Calendar stored = sessionFactory.getCurrentSession().get(calendar.getClass(), id);
        if (stored == null || !UserCalendarService.owns(stored, calendar.getOwner())) {
            throw new CalendarNotFoundException("calendar", id);
        }
        // Copies every other property, such as name, colour and subclass fields, onto the managed
        // entity. The managed entity is written at commit. Id, owner and share link are excluded,
        // so an update cannot change them.
        BeanUtils.copyProperties(calendar, stored, "id", "owner", "shareLinkId");
        return stored;
    }

    /**
     * Deletes the user's own calendar with its shares.
     */
    public void deleteCalendar(Calendar calendar, User user) {
        // A user the calendar is only shared with can resolve it but fails the ownership check, so
        // only the owner can delete it.
        Calendar stored = ownCalendar(calendar, user);
        // Process and view calendars have their shares removed through their share services before
        // the calendar is removed; other kinds have no share cleanup here.
        if (stored instanceof ProcessCalendar) {
            processCalendarShareService.deleteShares(stored.getId());
        } else if (stored instanceof ViewCalendar) {
            viewCalendarShareService.deleteShares(stored.getId());
        }
        sessionFactory.getCurrentSession().remove(stored);
    }

    /**
     * Makes a new share link of the user's own calendar.
     *
     * @return the link's id
     */
    public String generateCalendarShareLink(Calendar calendar, User user) {
        Calendar stored = ownCalendar(calendar, user);
        // A fresh random UUID replaces any earlier link id, so an earlier link stops resolving.
        // The column is unique.
        stored.setShareLinkId(UUID.randomUUID().toString());
        return stored.getShareLinkId();
    }

    public void deleteCalendarShareLink(Calendar calendar, User user) {
        // With the id cleared, the feed query can no longer match the old link.
        ownCalendar(calendar, user).setShareLinkId(null);
    }

    /**
     * The events of the calendar of the given kind that has the given share link.
     *
     * @throws CalendarNotFoundException for an unknown link
     */
    @Transactional(readOnly = true)
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(Calendar calendar) {
        // Matches both the link id and the runtime subclass through type(c), so a link is found
        // only through the kind of calendar it was made for. Because shareLinkId is unique, at
        // most one row matches.
        Calendar stored = sessionFactory.getCurrentSession()
                .createQuery("from Calendar c where c.shareLinkId = :shareLinkId and type(c) = :type", Calendar.class)
                .setParameter("shareLinkId", calendar.getShareLinkId())
                .setParameter("type", calendar.getClass())
                .uniqueResult();
        if (stored == null) {
            throw new CalendarNotFoundException("share link", calendar.getShareLinkId());
        }
        // Adds the header properties of an iCal document: product id, version 2.0 and Gregorian
        // scale.
        net.fortuna.ical4j.model.Calendar ical = new net.fortuna.ical4j.model.Calendar();
        ical.getProperties().add(new ProdId("-//pwfl//calendar//EN"));
        ical.getProperties().add(Version.VERSION_2_0);
        ical.getProperties().add(CalScale.GREGORIAN);
        // Process and view calendars build their events from processes fetched without a search
        // form. The whole feed therefore shows every process meeting the calendar's own criteria,
        // with no time bounds and in UTC.
        if (stored instanceof VariableCalendar variableCalendar) {
            List<ProcessEntity> processes = stored instanceof ProcessCalendar processCalendar
                    ? processCalendarService.processes(processCalendar, null)
                    : viewCalendarService.processes((ViewCalendar) stored, null);
            for (CalendarEvent event : variableCalendarEvents.events(variableCalendar, processes, null, null, TimeZone.getTimeZone("UTC"))) {
                // Events from variable calendars carry only start, end, title and a Uid made of
                // the event id followed by "@pwfl".
                VEvent vEvent = new VEvent(date(event.getStartDateTimeUTC(), event.isAllDay()), date(event.getEndDateTimeUTC(), event.isAllDay()),
                        event.getTitle());
                vEvent.getProperties().add(new Uid(event.getId() + "@pwfl"));
                ical.getComponents().add(vEvent);
            }
            return ical;
        }
        // Stored events are not expanded here; their recurrence travels to the client as an RRULE
        // with EXDATEs, built in toVEvent.
        List<UserCalendarEvent> events = stored instanceof DefaultCalendar ? defaultCalendarService.getEvents(stored.getOwner())
                : userCalendarService.eventsOf(stored);
        for (UserCalendarEvent event : events) {
            ical.getComponents().add(toVEvent(event));
        }
        return ical;
    }

    private VEvent toVEvent(UserCalendarEvent event) {
        VEvent vEvent = new VEvent(date(event.getStartDateTimeUTC(), event.isAllDay()), date(event.getEndDateTimeUTC(), event.isAllDay()),
                event.getTitle());
        vEvent.getProperties().add(new Uid(event.getId() + "@pwfl"));
        if (event.getDescription() != null) {
            vEvent.getProperties().add(new Description(event.getDescription()));
        }
        if (event.isCancelled()) {
            vEvent.getProperties().add(Status.VEVENT_CANCELLED);
        }
        // The stored pattern is parsed as an iCal recurrence rule. An unparsable pattern becomes
        // an IllegalStateException, which fails the whole feed.
        if (event.getRecurrencePattern() != null) {
            try {
                vEvent.getProperties().add(new RRule(event.getRecurrencePattern()));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
            // Exclusions are stored apart from the event, keyed by its id, and become a single
            // EXDATE listing the start of each excluded occurrence.
            List<RecurrenceEventExclusion> exclusions = sessionFactory.getCurrentSession()
                    .createQuery("from RecurrenceEventExclusion where eventId = :id", RecurrenceEventExclusion.class)
                    .setParameter("id", event.getId()).list();
            if (!exclusions.isEmpty()) {
                // The list type follows the event: DATE values for all-day events and UTC
                // DATE-TIME values otherwise, so EXDATE has the same form as the event's start.
                DateList dates = new DateList(event.isAllDay() ? Value.DATE : Value.DATE_TIME);
                dates.setUtc(!event.isAllDay());
                exclusions.forEach(exclusion -> dates.add(date(exclusion.getStartDateTimeUTC(), event.isAllDay())));
                vEvent.getProperties().add(new ExDate(dates));
            }
        }
        return vEvent;
    }

    /**
     * Converts a UTC LocalDateTime to epoch milliseconds. All-day values become an ical4j Date.
     * Others become a DateTime flagged as UTC, so it is written with a Z suffix.
     */
    private static Date date(LocalDateTime utc, boolean allDay) {
        long millis = utc.toInstant(ZoneOffset.UTC).toEpochMilli();
        if (allDay) {
            return new Date(millis);
        }
        DateTime dateTime = new DateTime(millis);
        dateTime.setUtc(true);
        return dateTime;
    }

    /**
     * Visibility is checked first, so a calendar the user cannot see gives
     * CalendarNotFoundException. A calendar that is visible but not owned, such as one shared with
     * the user, gives NotFullRightsException.
     */
    private Calendar ownCalendar(Calendar calendar, User user) {
        Calendar stored = getCalendarForUser(calendar, user);
        if (!UserCalendarService.owns(stored, user)) {
            throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        }
        return stored;
    }
}
