package com.valdador.pwfl.web.dto.workflow.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the found tasks can be accepted together, and with which action.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupAcceptanceContextDto {

    private boolean enabled;
    private String actionName;
}
