/*
 * A persisted avatar row in pm_user_avatar, keyed by user name, with two image blobs and a
 * background colour; UserAvatarService writes all three.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A user's avatar image, in full and mini size, and its background colour.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_user_avatar")
public class UserAvatar {

    @Id
    @Column(name = "user_name")
    private String userName;

    @Lob
    private byte[] image;

    @Lob
    private byte[] miniImage;

    /**
     * Stored as the constant's name in a varchar column, so renaming a DivanteColor constant
     * leaves old rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private DivanteColor backgroundColor;
}
