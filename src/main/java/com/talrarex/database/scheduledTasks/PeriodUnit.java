package com.talrarex.database.scheduledTasks;

/**
 * The unit of the period between runs of a scheduled task.
 */
public enum PeriodUnit {
    MINUTES,
    HOURS,
    DAYS,
    MONTHS,
    YEARS
}
