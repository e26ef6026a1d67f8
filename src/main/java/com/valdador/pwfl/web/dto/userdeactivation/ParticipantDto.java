/*
 * Adapts a workflow participant for the deactivation tree by adding a role id and a list of
 * activity children. toParamDto converts the participant and its children into parameter form.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.deactivation.ParticipantParamDto;
import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.List;
import java.util.stream.Collectors;

public class ParticipantDto extends WfParticipant {

    private String roleId;
    private List<ActivityTypeDto> children;

    public ParticipantDto() {
    }

    /**
     * Copies the id and name, and reuses the id as roleId, so both start out equal.
     */
    public ParticipantDto(WfParticipant wfParticipant) {
        super(wfParticipant.getId(), wfParticipant.getName());
        this.roleId = wfParticipant.getId();
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<ActivityTypeDto> getChildren() {
        return children;
    }

    public void setChildren(List<ActivityTypeDto> children) {
        this.children = children;
    }

    /**
     * Carries id, name and converted children but not roleId; children must be set, or the stream
     * call throws.
     */
    public ParticipantParamDto toParamDto() {
        return ParticipantParamDto.builder()
                .id(getId())
                .name(getName())
                .children(getChildren().stream().map(ActivityTypeDto::toParamDto).collect(Collectors.toList()))
                .build();
    }
}
