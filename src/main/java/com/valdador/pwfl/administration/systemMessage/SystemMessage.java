/*
 * Entity for a message text with its type, start and finish dates, target user groups and two
 * flags. SystemMessageService sanitizes the text before storing it, and SystemMessageRead rows
 * record who read it.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A message to the users of some groups (or all users), shown while it is enabled and between its
 * dates.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_system_message")
public class SystemMessage {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Room for 4000 characters; escaping or sanitizing can make the stored text longer than what
     * was typed.
     */
    @Column(length = 4000)
    private String message;

    /**
     * Stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    private SystemMessageType messageType;

    private Date startDate;
    private Date finishDate;

    /**
     * Loaded with the message in the same fetch, through the pm_system_message_groups join table;
     * starts empty, not null.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pm_system_message_groups")
    private List<UserGroup> groups = new ArrayList<>();

    private boolean enabled;
    private boolean afterLogin;
}
