/*
 * One assignment row linking a group (id and name) to a password profile (id, key, name), with
 * flags for the default and unassigned states. Lombok generates accessors, both constructors and a
 * builder.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"id", "groupId", "groupName", "profileId", "profileKey", "profileName", "defaultProfile", "notAssigned"})})
@Builder
public class ProfileAssignmentDto {

    Long id;

    Long groupId;

    String groupName;

    Long profileId;

    String profileKey;

    String profileName;

    Boolean defaultProfile;

    // When true, PasswordPolicyProfileAssignmentsDto.getAuditParams leaves this group out of its
    // audit string.
    Boolean notAssigned;

}
