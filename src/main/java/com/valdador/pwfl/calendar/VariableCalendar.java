package com.valdador.pwfl.calendar;

import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar whose events are processes: they start and end at the values of two of their variables
 * (or last a number of minutes), and are named by templates with ${variable} placeholders.
 */
@Getter
@Setter
@NoArgsConstructor
@MappedSuperclass
public abstract class VariableCalendar extends Calendar {

    private String variableIdStartDateTime;
    private String variableIdEndDateTime;
    private Integer durationMinutes;
    private boolean allDay;
    private String nameTemplate;
    private String nameTemplateMonth;
    private String nameTemplateWeek;
    private String nameTemplateDay;
    private String descriptionTemplate;

    protected VariableCalendar(Long id) {
        super(id);
    }

    protected VariableCalendar(String shareLinkId) {
        super(shareLinkId);
    }
}
