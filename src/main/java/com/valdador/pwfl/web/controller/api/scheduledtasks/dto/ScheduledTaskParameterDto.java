/*
 * Carries one scheduled-task parameter for the API: its type, current and default values,
 * position, descriptive fields and per-value metadata. Null fields are left out of the JSON.
 * toString shows only the helper's simple form of the type.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskParameterDto {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskParameterDto.class);

    private Long id;
    private String type;
    private Object value;
    private Object defaultValue;
    private Integer position;
    private String annotationName;
    private String annotationDesc;
    private String componentParameterId;
    private Boolean isOptional;
    private String fieldType;
    private List<ValueMetadata> valueMetadata = new LinkedList<>();

    {
        valueMetadata.add(new ValueMetadata());
    }


    @Override
    public String toString() {
        return ScheduledTaskHelper.simpleClassName(type);
    }


    /**
     * Holds the file name for a parameter value and is left null when the value has no file.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ValueMetadata {
        // extra data related to task parameter value
        private String fileName;
    }

}
