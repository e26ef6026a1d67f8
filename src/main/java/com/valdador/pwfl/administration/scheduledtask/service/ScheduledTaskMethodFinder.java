/*
 * Resolves a task's class_name and method_name by reflection to a public method carrying
 * @AdvancedTask, then turns that annotation and each parameter's @TaskParam into a
 * ScheduledTaskMethodDto. ScheduledTaskService also calls findMethod directly. Names and
 * descriptions are message keys resolved through MessageHelper when the annotation's translator is
 * I18N, and are literal text otherwise.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.i18n.MessageHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Finds the @AdvancedTask method that a scheduled task runs, and reads its annotations.
 */
@Component
public class ScheduledTaskMethodFinder {

    /**
     * The task's class_name.method_name as an @AdvancedTask method, or empty when there is none.
     */
    public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(ScheduledTasksTable task) {
        return findMethod(task).map(method -> {
            AdvancedTask annotation = method.getAnnotation(AdvancedTask.class);
            boolean translated = annotation.translator() == AdvancedTask.Translator.I18N;
            List<ScheduledTaskMethodDto.Parameter> parameters = new ArrayList<>();
            // Positions are the zero-based parameter indexes, which the validator matches against
            // stored parameter_position values.
            Parameter[] methodParameters = method.getParameters();
            for (int i = 0; i < methodParameters.length; i++) {
                // A parameter without @TaskParam is required and has no name or description.
                TaskParam param = methodParameters[i].getAnnotation(TaskParam.class);
                Class<?> type = methodParameters[i].getType();
                // fieldType is "array" for any array, else the lowercased simple name: String
                // gives "string", int gives "int".
                parameters.add(ScheduledTaskMethodDto.Parameter.builder()
                        .type(type.getName())
                        .position(i)
                        .fieldType(type.isArray() ? "array" : type.getSimpleName().toLowerCase())
                        .isOptional(param != null && param.optional())
                        .annotationName(param == null ? null : text(param.name(), translated))
                        .annotationDesc(param == null ? null : text(param.description(), translated))
                        .build());
            }
            // Class and method names come from the task, not from the reflected method.
            return ScheduledTaskMethodDto.builder()
                    .className(task.getClass_name())
                    .methodName(task.getMethod_name())
                    .annotationName(text(annotation.name(), translated))
                    .annotationDesc(text(annotation.description(), translated))
                    .category(annotation.category())
                    .cancelable(annotation.cancelable())
                    .parameters(parameters)
                    .build();
        });
    }

    /**
     * The task's @AdvancedTask method, or empty when the class or the method is missing.
     */
    public Optional<Method> findMethod(ScheduledTasksTable task) {
        try {
            // getMethods covers only public methods, inherited ones included; the first with the
            // task's method name and @AdvancedTask is taken, and Class.forName also initializes
            // the class.
            return Arrays.stream(Class.forName(task.getClass_name()).getMethods())
                    .filter(method -> method.getName().equals(task.getMethod_name()) && method.isAnnotationPresent(AdvancedTask.class))
                    .findFirst();
        } catch (ClassNotFoundException e) {
            // An unknown class name gives empty, as does a class without a matching method.
            return Optional.empty();
        }
    }

    private static String text(String text, boolean translated) {
        return translated ? MessageHelper.getMessage(text) : text;
    }
}
