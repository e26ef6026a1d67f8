package com.valdador.pwfl.archive;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A storage device of the archive: a folder, relative to the data folder unless absolute.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_device")
public class Device {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String path;
}
