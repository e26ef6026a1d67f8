package com.valdador.pwfl.customfile.dao;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A file that the system keeps for its own use, such as a scheduled task's result, in the data
 * folder's "customfiles".
 */
@Getter
@Setter
@Entity
@Table(name = "pm_custom_file")
public class CustomFileEntity {

    @Id
    @GeneratedValue
    private Long id;

    private String fileName;
    private Date creationDate;
}
