/*
 * Identifies one activity by its process and activity id, with an open map of context values.
 */
package com.valdador.pwfl.web.dto.activity;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Setter
@Getter
public class ActivityContextDto {

    private String processId;
    private String activityId;
    private Map<String, Object> contextMap;

}
