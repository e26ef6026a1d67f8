package com.valdador.pwfl.web.dto.calendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A calendar of processes, with the variables that give its events' dates and the templates of
 * their texts.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public abstract class VariableCalendarDto extends CalendarDto {

    private String variableIdStartDateTime;
    private String variableIdEndDateTime;
    private Integer durationMinutes;
    private boolean allDay;
    private String nameTemplate;
    private String nameTemplateMonth;
    private String nameTemplateWeek;
    private String nameTemplateDay;
    private String descriptionTemplate;
}
