/*
 * Maps a process header field's id, type and position between the entity and this DTO. toDto and
 * toEntity copy the same three fields, so a round trip leaves them unchanged.
 */
package com.valdador.pwfl.web.dto.administration.processHeaderField;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;

import lombok.Data;

@Data
public class ProcessHeaderFieldDto {

    private Long id;
    private ProcessHeaderFieldType type;
    private Integer position;

    public static ProcessHeaderFieldDto toDto(ProcessHeaderField field) {
        ProcessHeaderFieldDto dto = new ProcessHeaderFieldDto();
        dto.setId(field.getId());
        dto.setType(field.getType());
        dto.setPosition(field.getPosition());
        return dto;
    }

    /**
     * Builds a new entity on each call, so later changes to the DTO do not reach entities already
     * returned.
     */
    public ProcessHeaderField toEntity() {
        ProcessHeaderField field = new ProcessHeaderField();
        field.setId(id);
        field.setType(type);
        field.setPosition(position);
        return field;
    }
}
