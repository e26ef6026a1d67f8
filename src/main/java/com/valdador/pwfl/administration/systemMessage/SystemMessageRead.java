/*
 * Entity recording that a named user read a system message and when;
 * SystemMessageReadHistoryService writes one only when none exists for that user and message.
 */
package com.valdador.pwfl.administration.systemMessage;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A user has read a system message.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_system_message_read")
public class SystemMessageRead {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(optional = false)
    private SystemMessage systemMessage;

    /**
     * A user name string, not a user entity.
     */
    private String userName;
    private Date readDate;
}
