package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.calendar.share.UserCalendarSharePermissionLevel;

import lombok.Data;

/**
 * A share of a calendar with a user or a group.
 */
@Data
public class UserCalendarShareDto {

    private Long id;
    private String userName;
    private String groupName;
    private UserCalendarSharePermissionLevel permissionLevel;
}
