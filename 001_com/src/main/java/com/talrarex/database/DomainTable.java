package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A row of the domain table.
 */
@Getter
@Setter
@AllArgsConstructor
public class DomainTable {

    private Long id;
    private String domainName;
}
