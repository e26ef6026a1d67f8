package com.valdador.pwfl.web.dto.workflow.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column of the advanced search's results: a variable, or a property of the process or task.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdvanceSearchResultColumnDto {

    private String id;
    private String name;
}
