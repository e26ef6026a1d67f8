package com.valdador.pwfl.workflow.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's comment on a process or one of its activities.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_comment")
public class Comment {

    @Id
    @GeneratedValue
    private Long id;
    private String processId;
    private String activityId;
    private String userId;

    @Column(length = 4000)
    private String comment;

    /** Milliseconds since the epoch. */
    private Long timestamp;
}
