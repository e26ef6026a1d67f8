package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.deactivation.ActivityParamDto;

import java.util.List;

import lombok.Data;

/**
 * An activity definition of a participant, with the users or groups (when group) that take over
 * the deactivated user's part in it.
 */
@Data
public class ActivityTypeDto {

    private String name;
    private String activityDefId;
    private boolean assigned;
    private boolean group;
    private List<String> assignments;

    public ActivityParamDto toParamDto() {
        return new ActivityParamDto(name, activityDefId, assigned, group, assignments);
    }
}
