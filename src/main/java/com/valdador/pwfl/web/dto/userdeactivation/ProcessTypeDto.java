/*
 * Carries a process definition from the user deactivation data and converts it, with its
 * participants, into the ProcessParamDto of the deactivation package.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.deactivation.ProcessParamDto;

import java.util.List;

import lombok.Data;

/**
 * A process definition in which the deactivated user takes part, with its participants.
 */
@Data
public class ProcessTypeDto {

    private String name;
    private String processDefId;
    private String description;
    private String packageId;
    private List<ParticipantDto> children;

    /**
     * Each participant is converted by its own toParamDto, and list order is kept; children must
     * not be null, since children.stream() would throw NullPointerException.
     */
    public ProcessParamDto toParamDto() {
        return ProcessParamDto.builder()
                .name(name)
                .processDefId(processDefId)
                .description(description)
                .packageId(packageId)
                .children(children.stream().map(ParticipantDto::toParamDto).toList())
                .build();
    }
}
