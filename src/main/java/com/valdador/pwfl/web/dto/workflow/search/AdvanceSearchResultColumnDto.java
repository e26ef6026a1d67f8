package com.valdador.pwfl.web.dto.workflow.search;

/**
 * A column of the advanced search's results: a variable, or a property of the process or task.
 */
public class AdvanceSearchResultColumnDto {
}
