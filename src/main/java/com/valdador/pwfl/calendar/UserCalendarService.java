/*
 * Manages user calendars and their events through the current Hibernate session. Existing
 * calendars and events are reached in one of several ways: through the share service for reading,
 * through ownCalendar or getOwnEvent for owner-only changes, and through calendarForEvents for
 * adding events, which needs the owner or the ADD_EVENTS share. A recurring event is stored once
 * with its rule, and EventRruleHelper expands it into occurrence copies on reads. A single
 * occurrence is taken out by persisting a RecurrenceEventExclusion keyed by event id and start.
 * Events with participants are cancelled rather than deleted.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.RecurrenceEventExclusion;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.share.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.calendar.share.UserCalendarShareService;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The calendars that users make, their events and the invitations to them. A user sees a calendar
 * that is theirs or shared with them; only its owner changes it, and only an event's owner changes
 * the event.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class UserCalendarService {

    /**
     * Its current session carries every read and write. Entities loaded through it are managed, so
     * setter calls on them are flushed at commit without an explicit save.
     */
    private final SessionFactory sessionFactory;
    private final UserCalendarShareService userCalendarShareService;
    private final CalendarResourceService calendarResourceService;
    private final EventRruleHelper eventRruleHelper;
    private final CalendarDateConverter calendarDateConverter;

    /**
     * Persists the calendar as given, with no owner check, and returns the same instance, now
     * managed.
     */
    public UserCalendar createUserCalendar(UserCalendar userCalendar) {
        session().persist(userCalendar);
        return userCalendar;
    }

    /**
     * @throws CalendarNotFoundException unless the calendar is the user's or shared with the user
     */
    @Transactional(readOnly = true)
    public UserCalendar getUserCalendarForUser(Long id, User user) {
        // The share service does both the lookup and the visibility check. Callers such as
        // calendarForEvents then add their own stricter checks.
        return userCalendarShareService.getCalendarForUser(UserCalendar.class, id, user);
    }

    public UserCalendar updateUserCalendar(Long id, UserCalendar userCalendar) {
        // The stored calendar must belong to the owner set on the incoming calendar. Otherwise
        // this throws the same CalendarNotFoundException as for a missing id.
        UserCalendar stored = ownCalendar(id, userCalendar.getOwner());
        stored.setName(userCalendar.getName());
        stored.setColor(userCalendar.getColor());
        // Copied into a new list, so the managed element collection does not hold the caller's
        // list instance.
        stored.setResourceGroupsIds(new ArrayList<>(userCalendar.getResourceGroupsIds()));
        return stored;
    }

    /**
     * Deletes the user's calendar with its shares; its events move to the new calendar, or are
     * deleted without one.
     */
    public void deleteUserCalendar(Long id, User user, Long newCalendarId) {
        // Both calendars must be the user's. A missing or foreign target throws before any event
        // is touched.
        UserCalendar calendar = ownCalendar(id, user);
        Calendar target = newCalendarId == null ? null : ownCalendar(newCalendarId, user);
        // Every event in this calendar is affected, whoever owns it. Deletion goes through
        // removeEvent, so each event's recurrence exclusions go with it.
        for (UserCalendarEvent event : eventsOf(calendar)) {
            if (target != null) {
                event.setCalendar(target);
            } else {
                removeEvent(event);
            }
        }
        // Shares are removed before the calendar itself, so none is left pointing at a calendar
        // that no longer exists.
        userCalendarShareService.getUserCalendarSharesForCalendar(id).forEach(session()::remove);
        session().remove(calendar);
    }

    @Transactional(readOnly = true)
    public List<UserCalendarEvent> getEventsForUserCalendarByInterval(Long calendarId, User user, OffsetDateTime from, OffsetDateTime to) {
        // Throws unless the user may see the calendar. Its events are then expanded into
        // occurrences in the period.
        return occurrencesShownTo(user, eventsOf(getUserCalendarForUser(calendarId, user)), from, to);
    }

    /**
     * The occurrences in the interval of the events that the user has not hidden.
     */
    List<UserCalendarEvent> occurrencesShownTo(User user, List<UserCalendarEvent> events, OffsetDateTime from, OffsetDateTime to) {
        // Hidden events are dropped before expansion, so no occurrence of a hidden series shows.
        // Both bounds go through CalendarDateConverter before the helper compares them with the
        // stored start and end.
        return eventRruleHelper.handleRecurrenceEvents(events.stream()
                        .filter(event -> !event.getHiddenFor().contains(user.getUserName())).toList(),
                calendarDateConverter.toLocalDateTime(from), calendarDateConverter.toLocalDateTime(to));
    }

    /**
     * @throws CalendarNotFoundException unless the user owns the event, is invited to it or sees its
     *                                   calendar
     */
    @Transactional(readOnly = true)
    public UserCalendarEvent getUserCalendarEvent(Long eventId, User user) {
        // A missing event and one the user may not see throw the same exception, so callers cannot
        // tell the two apart.
        UserCalendarEvent event = session().get(UserCalendarEvent.class, eventId);
        if (event == null || !canSee(event, user)) {
            throw new CalendarNotFoundException("event", eventId);
        }
        return event;
    }

    public UserCalendarEvent createEvent(Long calendarId, User user, UserCalendarEvent event) throws InvalidRecurrenceRuleException {
        // The event is stored as new, whatever id it arrives with.
        return saveNewEvent(calendarForEvents(calendarId, user), user, event);
    }

    /**
     * @throws NotFullRightsException unless the calendar is the user's or shared for adding events
     */
    private UserCalendar calendarForEvents(Long calendarId, User user) {
        // A calendar the user cannot see throws CalendarNotFoundException first. A visible
        // calendar that is not the user's then needs exactly the ADD_EVENTS level; any other level
        // throws NotFullRightsException.
        UserCalendar calendar = getUserCalendarForUser(calendarId, user);
        if (!owns(calendar, user) && userCalendarShareService.getPermissionLevel(calendarId, user.getUserName())
                .filter(UserCalendarSharePermissionLevel.ADD_EVENTS::equals).isEmpty()) {
            throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        }
        return calendar;
    }

    /**
     * Stores a new event of the user in the calendar (in the default calendar when it has no id),
     * inviting its participants.
     */
    public UserCalendarEvent saveNewEvent(Calendar calendar, User user, UserCalendarEvent event) throws InvalidRecurrenceRuleException {
        // Validated first, so an unparseable rule throws before anything changes. A null pattern
        // means a single event.
        eventRruleHelper.validate(event.getRecurrencePattern());
        // Clearing the id makes persist insert a new row, even for a loaded event or an occurrence
        // copy that carries its series' id.
        event.setId(null);
        event.setCalendar(calendar == null || calendar.getId() == null ? null : calendar);
        // The owner is reloaded by object id, so the event refers to a managed User rather than
        // the caller's instance.
        event.setOwner(session().get(User.class, user.getObjectId()));
        // Every participant becomes a new row tied to this event with status UNKNOWN, so a caller
        // cannot supply answers.
        event.getParticipants().forEach(participant -> {
            participant.setId(null);
            participant.setEvent(event);
            participant.setStatus(EventInvitationStatus.UNKNOWN);
        });
        session().persist(event);
        return event;
    }

    public UserCalendarEvent updateEvent(Long eventId, User user, UserCalendarEvent event) throws InvalidRecurrenceRuleException {
        // Owner only. The rule is validated before the lookup, so a bad rule fails even for a
        // missing event.
        eventRruleHelper.validate(event.getRecurrencePattern());
        UserCalendarEvent stored = getOwnEvent(eventId, user);
        // The calendar changes only when the incoming one has an id that differs from the stored
        // one's, and the new calendar must pass calendarForEvents. A null id keeps the current
        // calendar.
        if (event.getCalendar().getId() != null && !event.getCalendar().getId().equals(stored.getCalendar().getId())) {
            stored.setCalendar(calendarForEvents(event.getCalendar().getId(), user));
        }
        // These fields overwrite the stored ones as sent, nulls included.
        stored.setTitle(event.getTitle());
        stored.setDescription(event.getDescription());
        stored.setAllDay(event.isAllDay());
        stored.setStartDateTimeUTC(event.getStartDateTimeUTC());
        stored.setEndDateTimeUTC(event.getEndDateTimeUTC());
        stored.setTimeZone(event.getTimeZone());
        stored.setRecurrenceDefinition(event.getRecurrenceDefinition());
        stored.setResourceIds(new ArrayList<>(event.getResourceIds()));
        // Stored participants are keyed by user name. Collectors.toMap throws
        // IllegalStateException if two of them share a name.
        Map<String, UserCalendarEventParticipant> invited = stored.getParticipants().stream()
                .collect(Collectors.toMap(participant -> participant.getUser().getUserName(), Function.identity()));
        List<UserCalendarEventParticipant> participants = new ArrayList<>();
        // Already invited users keep their stored instance, with its id and answer; new ones are
        // reset to UNKNOWN. For example, stored A ACCEPTED and B DECLINED with incoming A and C
        // give A still ACCEPTED, B removed and C added as UNKNOWN.
        for (UserCalendarEventParticipant participant : event.getParticipants()) {
            UserCalendarEventParticipant kept = invited.get(participant.getUser().getUserName());
            if (kept == null) {
                participant.setId(null);
                participant.setEvent(stored);
                participant.setStatus(EventInvitationStatus.UNKNOWN);
            }
            participants.add(kept == null ? participant : kept);
        }
        // Drops stored participants missing from the new list, then appends the new ones. Kept
        // instances stay because they are the same objects.
        stored.getParticipants().retainAll(participants);
        participants.stream().filter(participant -> !stored.getParticipants().contains(participant))
                .forEach(stored.getParticipants()::add);
        return stored;
    }

    /**
     * Takes the occurrence out of its series and stores the event in its place.
     */
    public UserCalendarEvent updateSingleRecurrenceEvent(Long calendarId, User user, UserCalendarEvent event,
                                                         RecurrenceEventExclusion exclusion) throws InvalidRecurrenceRuleException {
        // Only the series owner may do this. The exclusion names the occurrence by the series'
        // event id and the occurrence start, which handleRecurrenceEvents skips.
        UserCalendarEvent series = getOwnEvent(exclusion.getEventId(), user);
        session().persist(exclusion);
        // The replacement is a single event, so its recurrence is cleared before saving.
        event.setRecurrenceDefinition(null);
        // Without a calendar id the replacement goes into the series' calendar with no further
        // check. With an id, calendarForEvents checks it.
        return saveNewEvent(calendarId == null ? series.getCalendar() : calendarForEvents(calendarId, user), user, event);
    }

    /**
     * Ends the series before the day of from and stores the event as the series from there; from the
     * first day on, the whole series changes.
     */
    public UserCalendarEvent updateAllFromRecurrenceEvent(Long calendarId, Long eventId, User user, LocalDateTime from,
                                                          UserCalendarEvent event) throws InvalidRecurrenceRuleException {
        UserCalendarEvent series = getOwnEvent(eventId, user);
        // The cut is one second before the midnight that starts from's day. For example, from at
        // 14:30 gives 23:59:59 of the previous day as the last allowed start.
        LocalDateTime until = from.toLocalDate().atStartOfDay().minusSeconds(1);
        // A cut before the series' first start means from is on or before its first day, so the
        // whole series is updated in place rather than split.
        if (until.isBefore(series.getStartDateTimeUTC())) {
            return updateEvent(eventId, user, event);
        }
        // The old series keeps its id and exclusions but stops at until. The event is then saved
        // as a new series.
        series.setRecurrencePattern(eventRruleHelper.withUntil(series.getRecurrencePattern(), until));
        return saveNewEvent(calendarId == null ? series.getCalendar() : calendarForEvents(calendarId, user), user, event);
    }

    public void changeRecurrenceEventToUntilDate(Long eventId, User user, LocalDateTime until) throws InvalidRecurrenceRuleException {
        // Owner only. The managed event's rewritten rule is flushed at commit.
        UserCalendarEvent series = getOwnEvent(eventId, user);
        series.setRecurrencePattern(eventRruleHelper.withUntil(series.getRecurrencePattern(), until));
    }

    /**
     * Keeps a deleted occurrence of a series with participants as a cancelled event, so that they
     * see it cancelled.
     */
    public void createCancelledEventForDeletedSingleRecurrenceEvent(Long calendarId, Long eventId, User user, String startDateTime,
                                                                    String endDateTime, boolean allDay) throws InvalidRecurrenceRuleException {
        UserCalendarEvent series = getOwnEvent(eventId, user);
        // Without participants no one needs to see the cancellation, so nothing is stored.
        if (series.getParticipants().isEmpty()) {
            return;
        }
        UserCalendarEvent cancelled = new UserCalendarEvent();
        cancelled.setTitle(series.getTitle());
        cancelled.setDescription(series.getDescription());
        cancelled.setTimeZone(series.getTimeZone());
        cancelled.setAllDay(allDay);
        cancelled.setStartDateTimeUTC(calendarDateConverter.toLocalDateTime(startDateTime, allDay));
        cancelled.setEndDateTimeUTC(calendarDateConverter.toLocalDateTime(endDateTime, allDay));
        cancelled.setCancelled(true);
        // Only the user is copied. saveNewEvent then gives each copy a new row and UNKNOWN status.
        series.getParticipants().forEach(participant -> {
            UserCalendarEventParticipant copy = new UserCalendarEventParticipant();
            copy.setUser(participant.getUser());
            cancelled.getParticipants().add(copy);
        });
        // The copy has no recurrence, so it becomes a single cancelled event in the series'
        // calendar, owned by the user.
        saveNewEvent(series.getCalendar(), user, cancelled);
    }

    /**
     * Deletes the user's event, or cancels it when it has participants.
     */
    public DeleteUserEventResult deleteUserEvent(Long eventId, User user) {
        UserCalendarEvent event = getOwnEvent(eventId, user);
        // The event is kept and flagged, so invitees still see it cancelled.
        // getInvitationsByStatusForUser leaves it out from then on.
        if (!event.getParticipants().isEmpty()) {
            event.setCancelled(true);
            return DeleteUserEventResult.CANCELLED;
        }
        removeEvent(event);
        return DeleteUserEventResult.DELETED;
    }

    public void hideUserCalendarEvent(Long eventId, User user) {
        // Anyone who may see the event can hide it, but only for themselves, by adding their user
        // name to hiddenFor.
        getUserCalendarEvent(eventId, user).getHiddenFor().add(user.getUserName());
    }

    @Transactional(readOnly = true)
    public List<UserCalendarEventParticipant> getInvitationsByStatusForUser(User user, EventInvitationStatus status) {
        // Cancelled events are excluded, and the rest come earliest start first.
        return session().createQuery("from UserCalendarEventParticipant where user.userName = :userName and status = :status"
                        + " and event.cancelled = false order by event.startDateTimeUTC", UserCalendarEventParticipant.class)
                .setParameter("userName", user.getUserName())
                .setParameter("status", status)
                .list();
    }

    public UserCalendarEventParticipant acceptUserCalendarEventInvitation(UserCalendarEventParticipant invitation, User user) {
        // Only the invitation's id is used. answer reloads it and checks that it is the user's.
        return answer(invitation, user, EventInvitationStatus.ACCEPTED);
    }

    public UserCalendarEventParticipant declineUserCalendarEventInvitation(UserCalendarEventParticipant invitation, User user) {
        return answer(invitation, user, EventInvitationStatus.DECLINED);
    }

    @Transactional(readOnly = true)
    public List<CalendarResourceTreeNode> getResourceTreeForCalendar(Long calendarId, String userName, List<Long> allowedInactiveResources) {
        // The user is looked up by name so the visibility check can run. The tree comes from the
        // calendar's resource group ids.
        User user = session().createQuery("from User where userName = :userName", User.class)
                .setParameter("userName", userName).uniqueResult();
        return calendarResourceService.getTree(getUserCalendarForUser(calendarId, user).getResourceGroupsIds(), userName,
                allowedInactiveResources);
    }

    @Transactional(readOnly = true)
    public long countCalendarEventsOwnedByUser(Long calendarId, User user) {
        // Counts stored events rather than occurrences, so a series counts once.
        return session().createQuery("select count(*) from UserCalendarEvent where calendar.id = :calendarId"
                        + " and owner.userName = :userName", Long.class)
                .setParameter("calendarId", calendarId)
                .setParameter("userName", user.getUserName())
                .uniqueResult();
    }

    /**
     * The number of the user's events that book the resource in the period.
     */
    @Transactional(readOnly = true)
    public long countEventsUsedByResourceInPeriod(long resourceId, User user, OffsetDateTime from, OffsetDateTime to) {
        // Occurrence copies carry their series' id, so distinct counts events. For example, a
        // series with three occurrences in the period plus one single event gives 2.
        return eventsUsingResource(resourceId, user, from, to).stream().map(UserCalendarEvent::getId).distinct().count();
    }

    /**
     * Cancels the user's events that book the resource in the period; of a series, the occurrences in
     * the period are taken out.
     */
    public void cancelUserEventsUsingResourceInPeriod(long resourceId, User user, OffsetDateTime from, OffsetDateTime to) {
        for (UserCalendarEvent occurrence : eventsUsingResource(resourceId, user, from, to)) {
            // A single event in the list is the managed entity, so setting cancelled is flushed at
            // commit.
            if (occurrence.getRecurrencePattern() == null) {
                occurrence.setCancelled(true);
            } else {
                // An occurrence of a series is an unmanaged copy. The series keeps running, and
                // this occurrence is excluded by its start instead.
                session().persist(RecurrenceEventExclusion.builder().eventId(occurrence.getId()).allDay(occurrence.isAllDay())
                        .startDateTimeUTC(occurrence.getStartDateTimeUTC()).endDateTimeUTC(occurrence.getEndDateTimeUTC()).build());
            }
        }
    }

    @Transactional(readOnly = true)
    public String getUserCalendarTranslation(Long id, TranslatedFieldType type) {
        UserCalendar calendar = session().get(UserCalendar.class, id);
        // No access check. Returns null for a missing calendar and for any type but NAME.
        return calendar == null || type != TranslatedFieldType.NAME ? null : calendar.getName();
    }

    /**
     * @throws CalendarNotFoundException unless the user owns the event
     */
    public UserCalendarEvent getOwnEvent(Long eventId, User user) {
        UserCalendarEvent event = session().get(UserCalendarEvent.class, eventId);
        // Owners are compared by user name. A missing event and a foreign one throw alike.
        if (event == null || !owns(event.getOwner(), user)) {
            throw new CalendarNotFoundException("event", eventId);
        }
        return event;
    }

    List<UserCalendarEvent> eventsOf(Calendar calendar) {
        // Returns events of any owner in the calendar, earliest start first.
        return session().createQuery("from UserCalendarEvent where calendar = :calendar order by startDateTimeUTC", UserCalendarEvent.class)
                .setParameter("calendar", calendar).list();
    }

    private List<UserCalendarEvent> eventsUsingResource(long resourceId, User user, OffsetDateTime from, OffsetDateTime to) {
        // Matches the id within the event's resourceIds. Only the user's non-cancelled events are
        // returned, then expanded into occurrences in the period.
        List<UserCalendarEvent> events = session().createQuery("select e from UserCalendarEvent e where :resourceId member of e.resourceIds"
                        + " and e.owner.userName = :userName and e.cancelled = false", UserCalendarEvent.class)
                .setParameter("resourceId", resourceId)
                .setParameter("userName", user.getUserName())
                .list();
        return eventRruleHelper.handleRecurrenceEvents(events, calendarDateConverter.toLocalDateTime(from),
                calendarDateConverter.toLocalDateTime(to));
    }

    private UserCalendarEventParticipant answer(UserCalendarEventParticipant invitation, User user, EventInvitationStatus status) {
        // Reloaded, so only the stored row of the invited user changes status.
        UserCalendarEventParticipant stored = session().get(UserCalendarEventParticipant.class, invitation.getId());
        if (stored == null || !owns(stored.getUser(), user)) {
            throw new CalendarNotFoundException("invitation", invitation.getId());
        }
        stored.setStatus(status);
        return stored;
    }

    private boolean canSee(UserCalendarEvent event, User user) {
        Calendar calendar = event.getCalendar();
        // The share lookup runs last and only for user calendars, after the cheaper ownership and
        // participant checks fail.
        return owns(event.getOwner(), user) || owns(calendar, user)
                || event.getParticipants().stream().anyMatch(participant -> owns(participant.getUser(), user))
                || calendar instanceof UserCalendar
                && userCalendarShareService.getPermissionLevel(calendar.getId(), user.getUserName()).isPresent();
    }

    private UserCalendar ownCalendar(Long id, User user) {
        UserCalendar calendar = session().get(UserCalendar.class, id);
        if (calendar == null || !owns(calendar, user)) {
            throw new CalendarNotFoundException("calendar", id);
        }
        return calendar;
    }

    private void removeEvent(UserCalendarEvent event) {
        // Exclusions refer to the event by eventId, so this bulk delete removes them before the
        // event itself.
        session().createMutationQuery("delete from RecurrenceEventExclusion where eventId = :id")
                .setParameter("id", event.getId()).executeUpdate();
        session().remove(event);
    }

    public static boolean owns(Calendar calendar, User user) {
        return owns(calendar.getOwner(), user);
    }

    public static boolean owns(User owner, User user) {
        // The same user name counts as the same user. A null owner or user never matches.
        return owner != null && user != null && Objects.equals(owner.getUserName(), user.getUserName());
    }

    private Session session() {
        // Requires a session bound to a transaction, which the class-level @Transactional
        // provides.
        return sessionFactory.getCurrentSession();
    }
}
