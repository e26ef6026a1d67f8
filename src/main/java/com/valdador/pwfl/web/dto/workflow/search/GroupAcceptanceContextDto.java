package com.valdador.pwfl.web.dto.workflow.search;

/**
 * Whether the found tasks can be accepted together, and with which action.
 */
public class GroupAcceptanceContextDto {
}
