/*
 * Describes a transfer of an activity from one user to another, with its transfer type, and orders
 * instances by id.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.form.dto.user.UserDto;
import com.valdador.pwfl.workflow.assignment.TransferType;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DelegatedActivityDto implements Comparable<DelegatedActivityDto> {

    private Long id;
    private UserDto user;
    private String activityId;
    private UserDto delegatedUser;
    private TransferType transferType;

    @Override
    public int compareTo(DelegatedActivityDto other) {
        return this.id.compareTo(other.id);
    }

}
