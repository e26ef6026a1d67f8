/*
 * Carries one incoming task parameter: its position, type name, optional component parameter id
 * and a single or array value. toString shows only the helper's simple form of the type.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ParameterInfo {

    private Integer position;
    private String type;
    private String componentParameterId;
    private ParameterValue value;


    @Override
    public String toString() {
        return ScheduledTaskHelper.simpleClassName(type);
    }

}
