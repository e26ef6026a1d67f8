package com.valdador.pwfl.archive;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A root directory of the archive on a device, where the files of document classes are kept.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_directory")
public class Directory {

    @Id
    @GeneratedValue
    private Long id;

    private String directoryName;

    @ManyToOne
    private Device device;
}
