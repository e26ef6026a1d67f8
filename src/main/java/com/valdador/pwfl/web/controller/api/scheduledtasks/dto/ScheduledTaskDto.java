/*
 * Carries a scheduled task's definition, schedule, run state, notification targets and parameters
 * for the API. Because of the NON_NULL setting, null fields are left out of the JSON. toString
 * builds a short signature from the class name, task name and parameter types in position order.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Only the boxed fields can be dropped; the primitive deprecated flag is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class ScheduledTaskDto {
    private Long id;
    private String name;
    private String annotationName;
    private String desc;
    private String annotationDesc;
    private String category;
    private String methodName;
    private String className;
    private Boolean active;
    private Boolean cancelable;
    private Boolean processing;
    private Boolean saveHistory;
    private List<String> userNameNotifications;
    private List<String> emailNotifications;
    private Double progress;
    private String firstRun;
    private String nextRun;
    private String lastRun;
    private Integer startingHour;
    private Integer endingHour;
    private Long maxWorkingMinutes;
    private Boolean runOnce;
    private Long period;
    private PeriodUnit periodUnit;
    private Boolean available;
    private String pluginId;
    private Boolean isComponent;
    private String componentTaskId;
    private List<ScheduledTaskParameterDto> parameters;
    private boolean deprecated;

    /**
     * Produces a form like Simple#name(A, B), with parameters sorted by position. Parameters must
     * be non-null, and each position must be non-null for the comparator. For example, parameters
     * at positions 2 and 1 are printed in the order 1, 2.
     */
    @Override
    public String toString() {
        return ScheduledTaskHelper.simpleClassName(className) + "#" + name +
                parameters.stream()
                .sorted(Comparator.comparing(ScheduledTaskParameterDto::getPosition))
                .map(ScheduledTaskParameterDto::toString)
                .collect(Collectors.joining(", ", "(", ")"));
    }
}
