package com.valdador.pwfl.archive;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A file of the archive. Its current contents are kept at path + name, a path relative to the data
 * folder unless absolute.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_file")
public class WfFile {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String description;
    private String path;
}
