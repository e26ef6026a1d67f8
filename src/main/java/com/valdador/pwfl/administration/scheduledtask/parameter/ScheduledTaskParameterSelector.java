package com.valdador.pwfl.administration.scheduledtask.parameter;

/**
 * What identifies a parameter of a task: its component parameter id, if any, and its position.
 */
public record ScheduledTaskParameterSelector(String componentParameterId, Integer position) {
}
