package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the system: a local one with a password hash, or one of an LDAP domain.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_user")
public class User {

    @Id
    @GeneratedValue
    @Column(name = "id")
    private Long objectId;

    @Column(name = "user_name", nullable = false, unique = true)
    private String userName;

    private String firstName;

    private String lastName;

    private String email;

    private String number;

    private String password;

    @ManyToOne
    private Domain domain;

    private boolean active = true;

    private boolean anonymous;

    /** The user signs in through single sign-on only. */
    private boolean onlySsoLogin;

    @ManyToMany
    @JoinTable(name = "pm_user_groups", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<UserGroup> groups = new HashSet<>();
}
