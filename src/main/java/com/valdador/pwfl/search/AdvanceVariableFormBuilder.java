/*
 * Turns search-form variables into AdvanceVariableForm entries, one for each variable, in list
 * order, copying id, value and active flag.
 */
package com.valdador.pwfl.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The advanced search form's variables from its model.
 */
@Component
public class AdvanceVariableFormBuilder {

    /**
     * The definition ("procDefId") and the variables.
     */
    public AdvanceVariableForm[] buildAdvanceFormVariables(SearchFormModelDto model) {
        List<SearchFormModelDto.Variable> variables = new ArrayList<>();
        // The definition id comes first, as an inactive entry named procDefId, ahead of the
        // model's own variables.
        variables.add(new SearchFormModelDto.Variable("procDefId", model.getProcessDefId(), false));
        variables.addAll(model.getVariables());
        return forms(variables);
    }

    /**
     * Extras get no procDefId entry, only their own forms.
     */
    public AdvanceVariableForm[] buildAdvanceVariableFormExtras(List<SearchFormModelDto.Variable> extras) {
        return forms(extras);
    }

    private static AdvanceVariableForm[] forms(List<SearchFormModelDto.Variable> variables) {
        return variables.stream().map(variable -> {
            AdvanceVariableForm form = new AdvanceVariableForm();
            form.setName(variable.getId());
            form.setValue(variable.getValue());
            // An active variable becomes the checkbox text "on", and an inactive one becomes null.
            form.setActive(variable.isActive() ? "on" : null);
            return form;
        }).toArray(AdvanceVariableForm[]::new);
    }
}
