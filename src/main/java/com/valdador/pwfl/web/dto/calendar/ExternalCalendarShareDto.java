/*
 * Immutable share entry: an id, a user name and a group name.
 */
package com.valdador.pwfl.web.dto.calendar;

public record ExternalCalendarShareDto(Long id,
                                       String userName,
                                       String groupName) { }
