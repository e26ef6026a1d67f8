/*
 * One activity of a participant in a deactivation's stored parameters: name, definition id,
 * assigned and group flags, and assignment names.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityParamDto {

    private String name;
    private String activityDefId;
    private boolean assigned;
    private boolean group;
    private List<String> assignments;
}
