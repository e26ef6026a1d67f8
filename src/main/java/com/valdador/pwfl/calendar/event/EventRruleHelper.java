/*
 * Expands stored events into the occurrences that fall in a period, using the dmfs RFC 5545
 * library. Single events pass by the same overlap test. Each series' exclusions are loaded from
 * the current Hibernate session, and occurrences whose start matches one are skipped. validate and
 * withUntil parse rules and pass InvalidRecurrenceRuleException to their callers.
 */
package com.valdador.pwfl.calendar.event;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Recurring events as their occurrences, by their RFC 5545 rules.
 */
@Component
@RequiredArgsConstructor
public class EventRruleHelper {

    /**
     * Open-ended rules stop here.
     */
    private static final int MAX_OCCURRENCES = 1000;

    private final SessionFactory sessionFactory;

    /**
     * The events, each recurring one as its occurrences but the excluded ones, that end after from
     * and start before to (in UTC; a null end leaves that side open). An occurrence is a copy of its
     * event with the occurrence's start and end.
     */
    @Transactional(readOnly = true)
    public List<UserCalendarEvent> handleRecurrenceEvents(List<UserCalendarEvent> events, LocalDateTime from, LocalDateTime to) {
        List<UserCalendarEvent> occurrences = new ArrayList<>();
        for (UserCalendarEvent event : events) {
            if (event.getRecurrencePattern() == null) {
                if (overlaps(event.getStartDateTimeUTC(), event.getEndDateTimeUTC(), from, to)) {
                    occurrences.add(event);
                }
                continue;
            }
            // Exclusions are matched on the exact start, so one that differs by even a second
            // hides nothing.
            Set<LocalDateTime> excluded = sessionFactory.getCurrentSession()
                    .createQuery("select startDateTimeUTC from RecurrenceEventExclusion where eventId = :id", LocalDateTime.class)
                    .setParameter("id", event.getId()).list().stream().collect(Collectors.toSet());
            RecurrenceRuleIterator iterator = rule(event.getRecurrencePattern()).iterator(
                    new DateTime(DateTime.UTC, event.getStartDateTimeUTC().toInstant(ZoneOffset.UTC).toEpochMilli()));
            // The cap counts every generated start, including excluded ones and those before from.
            for (int i = 0; i < MAX_OCCURRENCES && iterator.hasNext(); i++) {
                // Milliseconds are dropped. The end is the start plus durationMinutes, or equal to
                // the start when there is none.
                LocalDateTime start = LocalDateTime.ofEpochSecond(iterator.nextMillis() / 1000, 0, ZoneOffset.UTC);
                LocalDateTime end = start.plusMinutes(event.getDurationMinutes() == null ? 0 : event.getDurationMinutes());
                // Starts only grow, so the first one at or after to ends this series' loop.
                if (to != null && !start.isBefore(to)) {
                    break;
                }
                if (!excluded.contains(start) && overlaps(start, end, from, to)) {
                    UserCalendarEvent occurrence = new UserCalendarEvent();
                    // Spring copies the bean properties, id included, so every occurrence carries
                    // its series' id; only start and end differ.
                    BeanUtils.copyProperties(event, occurrence);
                    occurrence.setStartDateTimeUTC(start);
                    occurrence.setEndDateTimeUTC(end);
                    occurrences.add(occurrence);
                }
            }
        }
        return occurrences;
    }

    /**
     * @throws InvalidRecurrenceRuleException when the pattern is no RFC 5545 rule
     */
    public void validate(String pattern) throws InvalidRecurrenceRuleException {
        // A null pattern is accepted as no recurrence. The constructor throws for an invalid rule,
        // and the parsed rule is discarded.
        if (pattern != null) {
            new RecurrenceRule(pattern);
        }
    }

    /**
     * The pattern ending at until, its last possible occurrence start.
     */
    public String withUntil(String pattern, LocalDateTime until) throws InvalidRecurrenceRuleException {
        RecurrenceRule rule = new RecurrenceRule(pattern);
        // until is read as UTC. The rest of the rule is kept and written back as text.
        rule.setUntil(new DateTime(DateTime.UTC, until.toInstant(ZoneOffset.UTC).toEpochMilli()));
        return rule.toString();
    }

    private static boolean overlaps(LocalDateTime start, LocalDateTime end, LocalDateTime from, LocalDateTime to) {
        // The second test on from keeps a zero-length occurrence at exactly from, where its end
        // equals from.
        return (from == null || end.isAfter(from) || !start.isBefore(from))
                && (to == null || start.isBefore(to));
    }

    private static RecurrenceRule rule(String pattern) {
        try {
            return new RecurrenceRule(pattern);
        } catch (InvalidRecurrenceRuleException e) {
            // Wrapped unchecked because handleRecurrenceEvents declares no checked exceptions. A
            // stored rule failing here aborts the whole expansion.
            throw new IllegalStateException(e);
        }
    }
}
