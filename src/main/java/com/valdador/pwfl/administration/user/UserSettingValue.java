package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A setting of a user, such as the view the user lands on.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_user_setting")
public class UserSettingValue {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "user_name", nullable = false)
    private String userName;

    @Column(nullable = false)
    private String setting;

    @Column(name = "setting_value")
    private String value;
}
