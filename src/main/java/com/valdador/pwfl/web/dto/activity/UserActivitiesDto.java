/*
 * Builds an entry in a user's activity listing from a raw assignment row map, reading fixed
 * lowercase keys and turning the start time from epoch milliseconds into a Date.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.form.stereotype.Setter;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.Map;

@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processId", "processName", "processDescription", "activityId", "activityName", "activityStart"})))
@Getter
public class UserActivitiesDto {

    private String processId;
    private String processName;
    private String processDescription;
    private String activityId;
    private String activityName;
    private Date activityStart;

    // The map must hold Strings under the name and id keys and a Long under actstarttime; a
    // missing start time fails when it is unboxed for new Date.
    public static UserActivitiesDto build(Map<String, Object> assignment) {
        String assignmentId = (String) assignment.get("activid");
        String processId = (String) assignment.get("procid");
        String processName = (String) assignment.get("procname");
        String processDescription = (String) assignment.get("procdescr");
        String activityName = (String) assignment.get("actname");
        Long activityStartTime = (Long) assignment.get("actstarttime");

        // The value read from activid fills the activityId slot, following the constructor's
        // declared argument order.
        return new UserActivitiesDto(processId, processName, processDescription, assignmentId, activityName, new Date(activityStartTime));
    }

}
