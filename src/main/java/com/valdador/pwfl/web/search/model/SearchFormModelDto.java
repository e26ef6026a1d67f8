package com.valdador.pwfl.web.search.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The criteria of the advanced search form: the definition, its variables and the extra
 * conditions.
 */
@Data
public class SearchFormModelDto {

    private String processDefId;
    private List<Variable> variables = new ArrayList<>();
    private List<Variable> extrasSearchModel = new ArrayList<>();

    /**
     * A variable or property with the value searched for; active ones are columns of the results.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Variable {

        private String id;
        private String value;
        private boolean active;
    }
}
