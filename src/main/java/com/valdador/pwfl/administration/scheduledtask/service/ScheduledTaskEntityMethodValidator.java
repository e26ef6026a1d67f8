/*
 * Stateless check of a task's stored parameters against the method description from
 * ScheduledTaskMethodFinder. It throws on the first problem found and returns normally when every
 * check passes.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Checks a task's stored parameters against its method.
 */
@Component
@RequiredArgsConstructor
public class ScheduledTaskEntityMethodValidator {

    /**
     * Each stored parameter needs a method parameter at its position, of its type; with
     * allRequired, each method parameter that is not optional needs a stored value too.
     */
    public void validateEntityParametersAgainstMethod(ScheduledTasksTable task, ScheduledTaskMethodDto method, boolean allRequired) {
        // First pass: each stored parameter is matched to the method parameter at the same
        // zero-based position, and an unmatched position throws
        // ScheduledTaskParameterNotFoundException.
        for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
            ScheduledTaskMethodDto.Parameter methodParameter = method.getParameters().stream()
                    .filter(candidate -> candidate.getPosition().equals(parameter.getParameter_position())).findFirst()
                    .orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format(
                            "Method %s has no parameter at position %d", method, parameter.getParameter_position())));
            // Types compare as exact strings in Class.getName form, null-safe; a stored
            // "java.lang.String" against a method's "java.lang.Integer" throws
            // ScheduledTaskParameterNotCompatibleException.
            if (!StringUtils.equals(methodParameter.getType(), parameter.getParameter_type())) {
                throw new ScheduledTaskParameterNotCompatibleException(String.format("Parameter of method %s at position %d is %s, not %s",
                        method, parameter.getParameter_position(), methodParameter.getType(), parameter.getParameter_type()));
            }
        }
        // Second pass, only with allRequired: the first method parameter that is not optional and
        // has no stored row at its position throws. For example, parameters at 0 (required) and 1
        // (optional) with only position 1 stored fail on position 0.
        if (allRequired) {
            method.getParameters().stream().filter(parameter -> !parameter.getIsOptional())
                    .filter(parameter -> task.getScheduled_tasks_parameters().stream()
                            .noneMatch(stored -> parameter.getPosition().equals(stored.getParameter_position())))
                    .findFirst().ifPresent(parameter -> {
                        throw new ScheduledTaskParameterNotFoundException(String.format(
                                "Parameter of method %s at position %d has no value", method, parameter.getPosition()));
                    });
        }
    }
}
