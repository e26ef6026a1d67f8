package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An LDAP domain whose users sign in here.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_domain")
public class Domain {

    @Id
    @GeneratedValue
    private Long id;

    @Column(nullable = false)
    private String name;
}
