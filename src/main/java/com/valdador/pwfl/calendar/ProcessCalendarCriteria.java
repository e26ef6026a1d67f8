/*
 * One condition of a process calendar, stored in the calendar's criteria table: a variable id, an
 * operator and a value that a process's variable value is tested against.
 */
package com.valdador.pwfl.calendar;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A condition that the processes of a process calendar meet: a variable compared with a value.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class ProcessCalendarCriteria {

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ProcessCalendarCriteriaType type;

    private String variableId;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private ProcessCalendarCriteriaOperator operator;

    @Column(name = "criteria_value")
    private String value;

    /**
     * A null variable value is treated as the empty string. EQUAL and NOT_EQUAL are
     * case-sensitive. CONTAINS ignores case, and a null criterion value matches every variable
     * value. For example, "Urgent Review" CONTAINS "review" is true.
     */
    public boolean matches(String variableValue) {
        String actual = variableValue == null ? "" : variableValue;
        return switch (operator) {
            case EQUAL -> actual.equals(value);
            case NOT_EQUAL -> !actual.equals(value);
            case CONTAINS -> actual.toLowerCase().contains(value == null ? "" : value.toLowerCase());
        };
    }
}
