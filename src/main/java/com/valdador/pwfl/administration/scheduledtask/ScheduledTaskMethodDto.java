/*
 * Value object that ScheduledTaskMethodFinder builds by reflection for one task method and its
 * parameters; a parameter's type holds the Class.getName form, such as "java.lang.String", and its
 * position is the zero-based index.
 */
package com.valdador.pwfl.administration.scheduledtask;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A scheduled task method as its annotations describe it.
 */
@Getter
@Builder
public class ScheduledTaskMethodDto {

    private String className;
    private String methodName;
    private String annotationName;
    private String annotationDesc;
    private String category;
    private Boolean cancelable;
    private List<Parameter> parameters;

    /**
     * Gives "className#methodName", the form the validator's exception messages show.
     */
    @Override
    public String toString() {
        return className + "#" + methodName;
    }

    @Getter
    @Builder
    public static class Parameter {

        private String type;
        private Integer position;
        private String fieldType;
        private Boolean isOptional;
        private Object defaultValue;
        private String annotationName;
        private String annotationDesc;
        /**
         * Not set by ScheduledTaskMethodFinder; ScheduledTaskParameterFinder compares it with a
         * stored parameter's JSON id.
         */
        private String componentParameterId;

        @Override
        public String toString() {
            return type;
        }
    }
}
