package com.valdador.pwfl.view;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A condition or column of a saved search: a process variable, or a property such as "procName";
 * "procDefId" holds the searched definition.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_search_view_variable")
public class SearchViewVariable {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(optional = false)
    private UserSearchView view;

    private String name;

    @Column(name = "variable_value")
    private String value;

    /** "on" when the variable is a column of the results. */
    private String active;

    /** A condition beyond the variables, such as only the user's tasks. */
    private boolean extra;
}
