/*
 * Converts calendars, user calendar events, event participants and shares between entities and web
 * DTOs. Outgoing calendars are dispatched on their runtime type in toCalendarDto. Process and view
 * calendars are both variable calendars and share a pair of variables helpers, one for the builder
 * side and one for the entity side. Event DTOs are built in layers: event fills the base fields
 * and processEvent adds the process fields. Dates pass through calendarDateConverter together with
 * the all-day flag in both directions, and participant and view lookups throw when nothing is
 * found.
 */
package com.valdador.pwfl.web.support.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarNotFoundException;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.ProcessCalendarCriteria;
import com.valdador.pwfl.calendar.ProcessCreateRestriction;
import com.valdador.pwfl.calendar.VariableCalendar;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.event.CalendarEvent;
import com.valdador.pwfl.calendar.share.CalendarShare;
import com.valdador.pwfl.calendar.share.ExternalCalendarShare;
import com.valdador.pwfl.calendar.share.ProcessCalendarShare;
import com.valdador.pwfl.calendar.share.ViewCalendarShare;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.share.UserCalendarShare;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.DefaultCalendarDto;
import com.valdador.pwfl.web.dto.calendar.EventInvitationDto;
import com.valdador.pwfl.web.dto.calendar.EventParticipantDto;
import com.valdador.pwfl.web.dto.calendar.ExternalCalendarDto;
import com.valdador.pwfl.web.dto.calendar.ExternalCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarCriteriaDto;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarDto;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.UserCalendarDto;
import com.valdador.pwfl.web.dto.calendar.UserCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.VariableCalendarDto;
import com.valdador.pwfl.web.dto.calendar.ViewCalendarDto;
import com.valdador.pwfl.web.dto.calendar.ViewCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.event.EventDto;
import com.valdador.pwfl.web.dto.calendar.event.ExternalCalendarEventDto;
import com.valdador.pwfl.web.dto.calendar.event.ProcessCalendarEventDto;
import com.valdador.pwfl.web.dto.calendar.event.UserCalendarEventDto;
import com.valdador.pwfl.web.dto.calendar.event.ViewCalendarEventDto;
import com.valdador.pwfl.view.UserSearchViewService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Calendars, events and shares and their DTOs.
 */
@Component
@RequiredArgsConstructor
public class CalendarMapper {

    private final UserService userService;
    private final CalendarDateConverter calendarDateConverter;
    private final UserSearchViewService userSearchViewService;

    /**
     * Only name, colour and resource groups are copied; id and owner are not set here.
     */
    public UserCalendar toUserCalendar(UserCalendarDto dto) {
        UserCalendar calendar = new UserCalendar();
        calendar.setName(dto.getName());
        calendar.setColor(dto.getColor());
        // The ids are copied into a new list so that the entity never shares the DTO's list, and a
        // null list becomes an empty list that can be changed.
        calendar.setResourceGroupsIds(dto.getResourceGroupsIds() == null ? new ArrayList<>() : new ArrayList<>(dto.getResourceGroupsIds()));
        return calendar;
    }

    /**
     * External calendars return early through toExternalCalendarDto, which sets id, name, colour
     * and owner itself. Every other kind reaches the shared tail, and a type matched by no branch
     * gets a DefaultCalendarDto with only those shared fields.
     */
    public CalendarDto toCalendarDto(Calendar calendar) {
        CalendarDto.CalendarDtoBuilder<?, ?> builder;
        if (calendar instanceof UserCalendar userCalendar) {
            builder = UserCalendarDto.builder().resourceGroupsIds(userCalendar.getResourceGroupsIds());
        } else if (calendar instanceof ProcessCalendar processCalendar) {
            // The create restriction and the criteria list are read without null checks, so a
            // process calendar needs both; the id of each criterion DTO is left null.
            builder = variables(ProcessCalendarDto.builder()
                    .processDefId(processCalendar.getProcessDefId())
                    .allowWorkdays(processCalendar.getProcessCreateRestriction().allowWorkdays())
                    .allowSaturdays(processCalendar.getProcessCreateRestriction().allowSaturdays())
                    .allowHolidays(processCalendar.getProcessCreateRestriction().allowHolidays())
                    .processCreateType(processCalendar.getProcessCreateType())
                    .criteria(processCalendar.getCriteria().stream().map(criteria -> new ProcessCalendarCriteriaDto(null,
                            criteria.getType(), criteria.getVariableId(), criteria.getOperator(), criteria.getValue())).toList()),
                    processCalendar);
        } else if (calendar instanceof ViewCalendar viewCalendar) {
            // A calendar without a view gives a null view id.
            builder = variables(ViewCalendarDto.builder().viewId(viewCalendar.getView() == null ? null : viewCalendar.getView().getId()),
                    viewCalendar);
        } else if (calendar instanceof ExternalCalendar externalCalendar) {
            return toExternalCalendarDto(externalCalendar);
        } else {
            builder = DefaultCalendarDto.builder();
        }
        // The owner is sent as its user name, or null when the calendar has none.
        return builder.id(calendar.getId())
                .name(calendar.getName())
                .color(calendar.getColor())
                .owner(calendar.getOwner() == null ? null : calendar.getOwner().getUserName())
                .build();
    }

    /**
     * @throws ServiceException when a participant is no user
     */
    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventDto dto) {
        // The calendar is a new UserCalendar that holds only the DTO's calendar id, not one loaded
        // from storage.
        UserCalendarEvent event = new UserCalendarEvent();
        event.setCalendar(new UserCalendar(dto.getCalendarId()));
        event.setTitle(dto.getTitle());
        event.setDescription(dto.getDescription());
        event.setAllDay(dto.isAllDay());
        event.setStartDateTimeUTC(calendarDateConverter.toLocalDateTime(dto.getStartDateTime(), dto.isAllDay()));
        event.setEndDateTimeUTC(calendarDateConverter.toLocalDateTime(dto.getEndDateTime(), dto.isAllDay()));
        event.setTimeZone(dto.getTimeZone());
        if (StringUtils.isNotBlank(dto.getRecurrencePattern())) {
            // This step has to follow the two date lines because it reads the converted UTC times.
            // The length is counted in whole minutes and cast to int, e.g. 09:00 to 10:30 gives
            // 90. A blank or missing pattern leaves the event without a recurrence definition.
            event.setRecurrenceDefinition(new RecurrenceDefinition(
                    (int) Duration.between(event.getStartDateTimeUTC(), event.getEndDateTimeUTC()).toMinutes(), dto.getRecurrencePattern()));
        }
        if (dto.getParticipants() != null) {
            for (EventParticipantDto participantDto : dto.getParticipants()) {
                // The first unknown participant ends the whole conversion. Participants are added
                // in DTO order to the event's own list, and no status is taken from the DTO.
                User user = userService.getUser(participantDto.userId());
                if (user == null) {
                    throw new ServiceException(MessageHelper.getMessage("Nie_ma_uzytkownika", participantDto.userId()));
                }
                UserCalendarEventParticipant participant = new UserCalendarEventParticipant();
                participant.setUser(user);
                event.getParticipants().add(participant);
            }
        }
        // The ids are copied into a new list, as with the resource groups in toUserCalendar; null
        // gives an empty list.
        event.setResourceIds(dto.getResourceIds() == null ? new ArrayList<>() : new ArrayList<>(dto.getResourceIds()));
        return event;
    }

    /**
     * editable is true only when the event has an owner whose user name equals the given user's;
     * the user is read only when an owner exists. Resource ids go out as a new list.
     */
    public UserCalendarEventDto toUserCalendarEventDto(UserCalendarEvent event, User user) {
        return UserCalendarEventDto.builder()
                .id(event.getId())
                .calendarId(event.getCalendar().getId())
                .title(event.getTitle())
                .description(event.getDescription())
                .allDay(event.isAllDay())
                .startDateTime(calendarDateConverter.toString(event.getStartDateTimeUTC(), event.isAllDay()))
                .endDateTime(calendarDateConverter.toString(event.getEndDateTimeUTC(), event.isAllDay()))
                .timeZone(event.getTimeZone())
                .recurrencePattern(event.getRecurrencePattern())
                .participants(event.getParticipants().stream().map(this::toEventParticipantDto).toList())
                .resourceIds(new ArrayList<>(event.getResourceIds()))
                .cancelled(event.isCancelled())
                .owner(event.getOwner() == null ? null : event.getOwner().getUserName())
                .editable(event.getOwner() != null && Objects.equals(event.getOwner().getUserName(), user.getUserName()))
                .build();
    }

    /**
     * The given user decides the editable flag of the embedded event.
     */
    public EventInvitationDto toEventInvitationDto(UserCalendarEventParticipant invitation, User user) {
        return new EventInvitationDto(invitation.getId(), invitation.getUser().getUserName(),
                toUserCalendarEventDto(invitation.getEvent(), user), invitation.getStatus());
    }

    /**
     * The participant is sent by user name, not by user id.
     */
    public EventParticipantDto toEventParticipantDto(UserCalendarEventParticipant participant) {
        return new EventParticipantDto(participant.getId(), participant.getUser().getUserName(), participant.getStatus());
    }

    public UserCalendarShareDto toUserCalendarShareDto(UserCalendarShare share) {
        UserCalendarShareDto dto = new UserCalendarShareDto();
        dto.setId(share.getId());
        dto.setUserName(share.getUserName());
        dto.setGroupName(share.getGroupName());
        dto.setPermissionLevel(share.getPermissionLevel());
        return dto;
    }

    /**
     * The DTO's id is not copied, so the result is a new share.
     */
    public UserCalendarShare toUserCalendarShare(UserCalendarShareDto dto) {
        UserCalendarShare share = new UserCalendarShare();
        share.setUserName(dto.getUserName());
        share.setGroupName(dto.getGroupName());
        share.setPermissionLevel(dto.getPermissionLevel());
        return share;
    }

    /**
     * Fills the fields shared by process and view calendar DTOs and returns the builder as a
     * VariableCalendarDtoBuilder, which toCalendarDto then completes with id, name, colour and
     * owner.
     */
    private static VariableCalendarDto.VariableCalendarDtoBuilder<?, ?> variables(VariableCalendarDto.VariableCalendarDtoBuilder<?, ?> builder,
                                                                                VariableCalendar calendar) {
        return builder.variableIdStartDateTime(calendar.getVariableIdStartDateTime())
                .variableIdEndDateTime(calendar.getVariableIdEndDateTime())
                .durationMinutes(calendar.getDurationMinutes())
                .allDay(calendar.isAllDay())
                .nameTemplate(calendar.getNameTemplate())
                .nameTemplateMonth(calendar.getNameTemplateMonth())
                .nameTemplateWeek(calendar.getNameTemplateWeek())
                .nameTemplateDay(calendar.getNameTemplateDay())
                .descriptionTemplate(calendar.getDescriptionTemplate());
    }

    /**
     * This entity-side counterpart also sets name and colour, because the entity conversions have
     * no shared tail like toCalendarDto's.
     */
    private static <T extends VariableCalendar> T variables(T calendar, VariableCalendarDto dto) {
        calendar.setName(dto.getName());
        calendar.setColor(dto.getColor());
        calendar.setVariableIdStartDateTime(dto.getVariableIdStartDateTime());
        calendar.setVariableIdEndDateTime(dto.getVariableIdEndDateTime());
        calendar.setDurationMinutes(dto.getDurationMinutes());
        calendar.setAllDay(dto.isAllDay());
        calendar.setNameTemplate(dto.getNameTemplate());
        calendar.setNameTemplateMonth(dto.getNameTemplateMonth());
        calendar.setNameTemplateWeek(dto.getNameTemplateWeek());
        calendar.setNameTemplateDay(dto.getNameTemplateDay());
        calendar.setDescriptionTemplate(dto.getDescriptionTemplate());
        return calendar;
    }

    /**
     * The criteria are collected into an ArrayList so that the entity gets a list it can change;
     * null criteria give an empty list, and no id or owner is set.
     */
    public ProcessCalendar toProcessCalendar(ProcessCalendarDto dto) {
        ProcessCalendar calendar = variables(new ProcessCalendar(), dto);
        calendar.setProcessDefId(dto.getProcessDefId());
        calendar.setProcessCreateRestriction(new ProcessCreateRestriction(dto.isAllowWorkdays(), dto.isAllowSaturdays(), dto.isAllowHolidays()));
        calendar.setProcessCreateType(dto.getProcessCreateType());
        calendar.setCriteria(dto.getCriteria() == null ? new ArrayList<>() : dto.getCriteria().stream().map(criteria ->
                new ProcessCalendarCriteria(criteria.type(), criteria.variableId(), criteria.operator(), criteria.value()))
                .collect(Collectors.toCollection(ArrayList::new)));
        return calendar;
    }

    /**
     * @throws CalendarNotFoundException for an unknown view
     */
    public ViewCalendar toViewCalendar(ViewCalendarDto dto) {
        // The view is resolved after the shared fields are set. A null view id and an id for which
        // getView returns null both end in CalendarNotFoundException carrying that id, which can
        // be null.
        ViewCalendar calendar = variables(new ViewCalendar(), dto);
        calendar.setView(dto.getViewId() == null ? null : userSearchViewService.getView(dto.getViewId()));
        if (calendar.getView() == null) {
            throw new CalendarNotFoundException("view", dto.getViewId());
        }
        return calendar;
    }

    /**
     * Only name, colour and URL are copied; id, owner and last sync are not set here.
     */
    public ExternalCalendar toExternalCalendar(ExternalCalendarDto dto) {
        ExternalCalendar calendar = new ExternalCalendar();
        calendar.setName(dto.getName());
        calendar.setColor(dto.getColor());
        calendar.setUrl(dto.getUrl());
        return calendar;
    }

    /**
     * lastSync is sent as Instant.toString's ISO-8601 text in UTC, or as null when it is unset.
     */
    public ExternalCalendarDto toExternalCalendarDto(ExternalCalendar calendar) {
        return ExternalCalendarDto.builder()
                .id(calendar.getId())
                .name(calendar.getName())
                .color(calendar.getColor())
                .owner(calendar.getOwner() == null ? null : calendar.getOwner().getUserName())
                .url(calendar.getUrl())
                .lastSync(calendar.getLastSync() == null ? null : calendar.getLastSync().toInstant().toString())
                .build();
    }

    /**
     * External events get only the base fields from event; none of these event DTOs gets an id.
     */
    public ExternalCalendarEventDto toExternalCalendarEventDto(CalendarEvent event) {
        return event(ExternalCalendarEventDto.builder(), event).build();
    }

    public ProcessCalendarEventDto toProcessCalendarEventDto(CalendarEvent event) {
        return processEvent(ProcessCalendarEventDto.builder(), event).build();
    }

    /**
     * View events go through processEvent, so like process events they carry the process id and
     * the month, week and day titles.
     */
    public ViewCalendarEventDto toViewCalendarEventDto(CalendarEvent event) {
        return processEvent(ViewCalendarEventDto.builder(), event).build();
    }

    /**
     * The chain's own result is dropped and the original builder returned, which keeps the
     * caller's exact builder type B so that build yields the right DTO.
     */
    private <B extends ProcessCalendarEventDto.ProcessCalendarEventDtoBuilder<?, ?>> B processEvent(B builder, CalendarEvent event) {
        event(builder, event).processId(event.getProcessId()).titleMonth(event.getTitleMonth())
                .titleWeek(event.getTitleWeek()).titleDay(event.getTitleDay());
        return builder;
    }

    /**
     * Start and end go through the same converter as user events, keyed by the event's all-day
     * flag.
     */
    private <B extends EventDto.EventDtoBuilder<?, ?>> B event(B builder, CalendarEvent event) {
        builder.title(event.getTitle())
                .description(event.getDescription())
                .allDay(event.isAllDay())
                .startDateTime(calendarDateConverter.toString(event.getStartDateTimeUTC(), event.isAllDay()))
                .endDateTime(calendarDateConverter.toString(event.getEndDateTimeUTC(), event.isAllDay()));
        return builder;
    }

    public ExternalCalendarShareDto toExternalCalendarShareDto(ExternalCalendarShare share) {
        return new ExternalCalendarShareDto(share.getId(), share.getUserName(), share.getGroupName());
    }

    /**
     * Entity shares get only user and group names; the DTO's id is not copied.
     */
    public ExternalCalendarShare toExternalCalendarShare(ExternalCalendarShareDto dto) {
        return share(new ExternalCalendarShare(), dto.userName(), dto.groupName());
    }

    public ProcessCalendarShareDto toProcessCalendarShareDto(ProcessCalendarShare share) {
        return new ProcessCalendarShareDto(share.getId(), share.getUserName(), share.getGroupName());
    }

    public ProcessCalendarShare toProcessCalendarShare(ProcessCalendarShareDto dto) {
        return share(new ProcessCalendarShare(), dto.userName(), dto.groupName());
    }

    public ViewCalendarShareDto toViewCalendarShareDto(ViewCalendarShare share) {
        return new ViewCalendarShareDto(share.getId(), share.getUserName(), share.getGroupName());
    }

    public ViewCalendarShare toViewCalendarShare(ViewCalendarShareDto dto) {
        return share(new ViewCalendarShare(), dto.userName(), dto.groupName());
    }

    /**
     * Shared by the three share conversions; neither name is checked.
     */
    private static <T extends CalendarShare> T share(T share, String userName, String groupName) {
        share.setUserName(userName);
        share.setGroupName(groupName);
        return share;
    }
}
