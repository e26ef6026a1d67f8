/*
 * A participant in a deactivation's stored parameters: its id and name, with its ActivityParamDto
 * entries as children.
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
public class ParticipantParamDto {

    private String id;
    private String name;
    private List<ActivityParamDto> children;
}
