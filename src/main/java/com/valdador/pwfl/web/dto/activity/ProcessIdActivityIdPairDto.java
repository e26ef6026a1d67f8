/*
 * Pairs a process id with the id of one activity, as bindable data.
 */
package com.valdador.pwfl.web.dto.activity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProcessIdActivityIdPairDto {

    private String processId;
    private String activityId;
}
