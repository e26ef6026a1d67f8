package com.valdador.pwfl.web.support.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Calendar;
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
import com.valdador.pwfl.web.dto.calendar.UserCalendarDto;
import com.valdador.pwfl.web.dto.calendar.UserCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.event.UserCalendarEventDto;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Objects;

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

    public UserCalendar toUserCalendar(UserCalendarDto dto) {
        UserCalendar calendar = new UserCalendar();
        calendar.setName(dto.getName());
        calendar.setColor(dto.getColor());
        calendar.setResourceGroupsIds(dto.getResourceGroupsIds() == null ? new ArrayList<>() : new ArrayList<>(dto.getResourceGroupsIds()));
        return calendar;
    }

    public CalendarDto toCalendarDto(Calendar calendar) {
        CalendarDto.CalendarDtoBuilder<?, ?> builder = calendar instanceof UserCalendar userCalendar
                ? UserCalendarDto.builder().resourceGroupsIds(userCalendar.getResourceGroupsIds())
                : DefaultCalendarDto.builder();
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
        UserCalendarEvent event = new UserCalendarEvent();
        event.setCalendar(new UserCalendar(dto.getCalendarId()));
        event.setTitle(dto.getTitle());
        event.setDescription(dto.getDescription());
        event.setAllDay(dto.isAllDay());
        event.setStartDateTimeUTC(calendarDateConverter.toLocalDateTime(dto.getStartDateTime(), dto.isAllDay()));
        event.setEndDateTimeUTC(calendarDateConverter.toLocalDateTime(dto.getEndDateTime(), dto.isAllDay()));
        event.setTimeZone(dto.getTimeZone());
        if (StringUtils.isNotBlank(dto.getRecurrencePattern())) {
            event.setRecurrenceDefinition(new RecurrenceDefinition(
                    (int) Duration.between(event.getStartDateTimeUTC(), event.getEndDateTimeUTC()).toMinutes(), dto.getRecurrencePattern()));
        }
        if (dto.getParticipants() != null) {
            for (EventParticipantDto participantDto : dto.getParticipants()) {
                User user = userService.getUser(participantDto.userId());
                if (user == null) {
                    throw new ServiceException(MessageHelper.getMessage("Nie_ma_uzytkownika", participantDto.userId()));
                }
                UserCalendarEventParticipant participant = new UserCalendarEventParticipant();
                participant.setUser(user);
                event.getParticipants().add(participant);
            }
        }
        event.setResourceIds(dto.getResourceIds() == null ? new ArrayList<>() : new ArrayList<>(dto.getResourceIds()));
        return event;
    }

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

    public EventInvitationDto toEventInvitationDto(UserCalendarEventParticipant invitation, User user) {
        return new EventInvitationDto(invitation.getId(), invitation.getUser().getUserName(),
                toUserCalendarEventDto(invitation.getEvent(), user), invitation.getStatus());
    }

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

    public UserCalendarShare toUserCalendarShare(UserCalendarShareDto dto) {
        UserCalendarShare share = new UserCalendarShare();
        share.setUserName(dto.getUserName());
        share.setGroupName(dto.getGroupName());
        share.setPermissionLevel(dto.getPermissionLevel());
        return share;
    }
}
