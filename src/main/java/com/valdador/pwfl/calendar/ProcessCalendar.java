/*
 * A variable calendar whose events come from the processes of one definition, keeping only
 * processes that pass every stored criterion. It also records on which kinds of day an event may
 * start a new process, and how processes are created through it. Criteria live in their own table,
 * keyed by calendar id.
 */
package com.valdador.pwfl.calendar;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A calendar of the processes of a definition that meet its criteria.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@DiscriminatorValue("PROCESS")
public class ProcessCalendar extends VariableCalendar {

    private String processDefId;

    @Embedded
    private ProcessCreateRestriction processCreateRestriction = new ProcessCreateRestriction(true, true, true);

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ProcessCreateType processCreateType;

    /**
     * Eager fetching loads the criteria together with the calendar, so they can be read after the
     * session that loaded it has closed.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_process_calendar_criteria", joinColumns = @JoinColumn(name = "calendar_id"))
    private List<ProcessCalendarCriteria> criteria = new ArrayList<>();

    public ProcessCalendar(Long id) {
        super(id);
    }

    public ProcessCalendar(String shareLinkId) {
        super(shareLinkId);
    }
}
