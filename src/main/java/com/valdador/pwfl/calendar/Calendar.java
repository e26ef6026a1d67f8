package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar of a user. An instance made with only an id or a share link id stands for the stored
 * calendar that the services look up.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_calendar")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "calendar_type")
public abstract class Calendar {

    @Id
    @GeneratedValue
    private Long id;

    private String name;
    private String color;

    @Column(unique = true)
    private String shareLinkId;

    @ManyToOne
    private User owner;

    protected Calendar(Long id) {
        this.id = id;
    }

    protected Calendar(String shareLinkId) {
        this.shareLinkId = shareLinkId;
    }
}
