/*
 * Entity for a user's saved search view, stored in pm_user_search_view with a generated id.
 */
package com.valdador.pwfl.view;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's saved search of processes and tasks.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_user_search_view")
public class UserSearchView {

    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String description;

    /**
     * Holds the owner's user name in the column user_name.
     */
    @Column(name = "user_name")
    private String userName;
}
