/*
 * A process definition in a deactivation's stored parameters, with the same fields as
 * DeactivationProcess and its ParticipantParamDto entries as children.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessParamDto {

    private String name;
    private String processDefId;
    private String description;
    private String packageId;
    private List<ParticipantParamDto> children;
}
