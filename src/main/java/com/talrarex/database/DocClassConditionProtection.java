package com.talrarex.database;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's or group's right to the documents of a class that meet an index condition.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_docclass_condition_protection")
public class DocClassConditionProtection {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "doc_class_id")
    private Long docClassId;

    @Column(name = "owner_name", nullable = false)
    private String ownerName;

    @Column(name = "owner_group", nullable = false)
    private boolean group;
}
