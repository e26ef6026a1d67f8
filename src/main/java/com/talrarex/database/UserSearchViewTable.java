package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the saved searches.
 */
@Getter
@AllArgsConstructor
public class UserSearchViewTable {

    private final String id;
    private final String name;
    private final String description;
    private final String userName;
}
