package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the document class table, with the name of its directory when it is looked up.
 */
@Getter
@Setter
public class DocClassTable {

    private Long id;
    private String name;
    private Long docClassDirectoryId;
    private String docClassDirectoryName;

    public DocClassTable(Long id, String name, Long docClassDirectoryId) {
        this.id = id;
        this.name = name;
        this.docClassDirectoryId = docClassDirectoryId;
    }
}
