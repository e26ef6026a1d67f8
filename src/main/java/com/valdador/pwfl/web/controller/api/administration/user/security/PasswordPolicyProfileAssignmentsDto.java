/*
 * A request and response body that holds group-to-profile password policy assignments plus one
 * global profile assignment. Lombok generates accessors, a builder and a package-private all-args
 * constructor. getAuditParams flattens this into audit parameters.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"groupsAssignment", "globalProfile"})))
@Builder
@Data
public class PasswordPolicyProfileAssignmentsDto {

    private List<ProfileAssignmentDto> groupsAssignment;
    private ProfileAssignmentDto globalProfile;

    // Needs a non-null globalProfile and groupsAssignment. A null key or id becomes "". Groups
    // marked notAssigned are dropped, and the rest are joined as in "admins->STRICT;
    // users->BASIC". The LinkedHashMap keeps the three entries in insertion order.
    public Map<String, Object> getAuditParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        String globalProfileKey = this.globalProfile.getProfileKey() != null ? this.globalProfile.getProfileKey() : "";
        params.put("globalProfileAssignments", globalProfileKey);
        String globalProfileId = this.globalProfile.getProfileId() != null ? this.globalProfile.getProfileId().toString() : "";
        params.put("customGlobalProfileAssignments", globalProfileId);
        String groupsAssignmentParam = this.groupsAssignment.stream()
                .filter(assignment -> !assignment.getNotAssigned())
                .map(assignment -> assignment.getGroupName() + "->" + assignment.getProfileKey())
                .collect(Collectors.joining("; "));
        params.put("groupsAssginments", groupsAssignmentParam);

        return params;
    }

}
