package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of a saved search's variables.
 */
@Getter
@AllArgsConstructor
public class AdvanceSearchVariableTable {

    private final String name;
    private final String value;
    private final String active;
    private final boolean extra;
}
