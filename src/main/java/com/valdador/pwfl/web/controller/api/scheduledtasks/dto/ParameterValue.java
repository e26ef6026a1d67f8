/*
 * Models a parameter value as either a single string, optionally carrying file metadata, or an
 * array of such single values. Jackson picks the subclass from the "valueType" property. Callers
 * branch on isArray and then cast to the matching subclass.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The JSON must include "valueType" set to "single" or "array", otherwise Jackson cannot choose a
 * subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "valueType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ParameterValue.SingleValue.class, name = "single"),
        @JsonSubTypes.Type(value = ParameterValue.ArrayValue.class, name = "array")
})
public abstract class ParameterValue {

    public abstract boolean isArray();

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonTypeName("single")
    public static class SingleValue extends ParameterValue {
        /**
         * For file parameters this holds the encoded upload on input and is replaced with the
         * stored file id once the upload is saved.
         */
        private String value;
        private FileMetadata metadata;

        @Override
        public boolean isArray() {
            return false;
        }

        /**
         * When metadata is present, the file id is printed instead of the value, and "null" is
         * printed if that id is missing.
         */
        @Override
        public String toString() {
            if (metadata != null)
                return String.valueOf(metadata.getFileId());
            return value;
        }
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class FileMetadata {
        /**
         * A null fileId marks a newly uploaded file, while a set fileId refers to a file already
         * stored for the parameter.
         */
        private Long fileId;
        private String fileName;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonTypeName("array")
    public static class ArrayValue extends ParameterValue {
        private List<SingleValue> value;

        @Override
        public boolean isArray() {
            return true;
        }

        @Override
        public String toString() {
            // Prints the elements in list form using each element's own toString, so file elements
            // show their ids.
            return value.toString();
        }
    }
}
