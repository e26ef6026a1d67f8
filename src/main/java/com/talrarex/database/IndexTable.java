package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the index table of a document class.
 */
@Getter
@AllArgsConstructor
public class IndexTable {

    private Long id;
    private String indexName;
}
