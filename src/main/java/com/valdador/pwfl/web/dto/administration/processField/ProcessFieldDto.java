/*
 * Converts process fields to and from their entity. The constructor leaves variableName and
 * translatedVariableName null for the caller to fill in.
 */
package com.valdador.pwfl.web.dto.administration.processField;

import com.valdador.pwfl.administration.processField.ProcessField;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A process field with the name of its variable.
 */
@Data
@NoArgsConstructor
public class ProcessFieldDto {

    private Long id;
    private String variableId;
    private Integer position;
    private String variableName;
    private String translatedVariableName;

    public ProcessFieldDto(ProcessField field) {
        this.id = field.getId();
        this.variableId = field.getVariableId();
        this.position = field.getPosition();
    }

    /**
     * Copies back only id, variableId and position, so the two names never reach the entity; each
     * call builds a new entity.
     */
    public ProcessField toEntity() {
        ProcessField field = new ProcessField();
        field.setId(id);
        field.setVariableId(variableId);
        field.setPosition(position);
        return field;
    }
}
