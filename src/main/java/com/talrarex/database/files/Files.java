package com.talrarex.database.files;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file of the archive: its current contents are at path + name, the path ending with a separator.
 */
@Getter
@AllArgsConstructor
public class Files {

    private String path;
    private String name;
    private String description;
}
