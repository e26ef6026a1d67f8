package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * A variable of the advanced search form.
 */
@Getter
@Setter
public class AdvanceVariableForm extends ActionForm {

    private String name;
    private String value;
    private String active;
}
