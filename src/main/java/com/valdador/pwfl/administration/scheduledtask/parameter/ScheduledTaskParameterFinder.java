package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Pairs a task's stored parameters with its method's parameters by component parameter id and
 * position.
 */
@Component
@RequiredArgsConstructor
public class ScheduledTaskParameterFinder {

    private final ScheduledTaskHelper scheduledTaskHelper;

    /**
     * The task's stored parameters, to find the one of a method parameter.
     */
    public Search<ScheduledTaskMethodDto.Parameter, ScheduledTasksParametersTable> findInEntity(ScheduledTasksTable task) {
        return parameter -> task.getScheduled_tasks_parameters().stream()
                .filter(stored -> selector(stored).equals(new ScheduledTaskParameterSelector(parameter.getComponentParameterId(),
                        parameter.getPosition())))
                .findFirst();
    }

    /**
     * The items, each identified by the selector, to find the one of a stored parameter.
     */
    public <T> Search<ScheduledTasksParametersTable, T> findIn(List<T> items, Function<T, ScheduledTaskParameterSelector> selector) {
        return stored -> items.stream().filter(item -> Objects.equals(selector.apply(item), selector(stored))).findFirst();
    }

    private ScheduledTaskParameterSelector selector(ScheduledTasksParametersTable stored) {
        return new ScheduledTaskParameterSelector(scheduledTaskHelper.findComponentParameterId(stored).orElse(null),
                stored.getParameter_position());
    }

    @FunctionalInterface
    public interface Search<K, T> {
        Optional<T> by(K key);
    }
}
