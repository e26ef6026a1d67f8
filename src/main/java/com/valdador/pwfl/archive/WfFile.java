package com.valdador.pwfl.archive;

import com.valdador.pwfl.config.Config;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A file of the archive. Its current contents are kept at path + file name, a path relative to the
 * data folder unless absolute.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_file")
public class WfFile {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "name")
    private String fileName;

    private String description;
    private String path;

    /**
     * Where the current contents are.
     */
    public String getFullPath() {
        return Config.dataFolder().resolve(path + fileName).toString();
    }
}
