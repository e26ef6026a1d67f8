package com.talrarex.database.authorization;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right given to a user or a group: a level of the right tree, such as "system.admin", with all
 * the levels below it.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_right")
public class Right {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "right_level", nullable = false)
    private String level;

    @Column(name = "owner_name", nullable = false)
    private String ownerName;

    @Column(name = "owner_group", nullable = false)
    private boolean group;

    public Right(String level, String ownerName, boolean group) {
        this.level = level;
        this.ownerName = ownerName;
        this.group = group;
    }
}
