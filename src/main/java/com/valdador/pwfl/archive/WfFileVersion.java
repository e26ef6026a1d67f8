package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A version of a file, with its contents at path + name. The highest version is the current one.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_file_version")
public class WfFileVersion {

    @Id
    @GeneratedValue
    private Long id;

    @JsonIgnore
    @ManyToOne(optional = false)
    private WfFile file;

    private int version;
    private String name;
    private String path;
}
