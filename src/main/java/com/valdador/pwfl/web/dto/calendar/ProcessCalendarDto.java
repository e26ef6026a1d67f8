/*
 * Extends VariableCalendarDto with one process definition id, allow flags for workdays, Saturdays
 * and holidays, a ProcessCreateType and a list of criteria; through SuperBuilder, its builder also
 * sets every inherited field.
 */
package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.calendar.ProcessCreateType;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class ProcessCalendarDto extends VariableCalendarDto {

    private String processDefId;
    private boolean allowWorkdays;
    private boolean allowSaturdays;
    private boolean allowHolidays;
    private ProcessCreateType processCreateType;
    private List<ProcessCalendarCriteriaDto> criteria;
}
