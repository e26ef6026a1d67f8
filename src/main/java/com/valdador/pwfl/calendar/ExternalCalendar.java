package com.valdador.pwfl.calendar;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar read from an iCal URL; its events are those of the iCal data fetched at the last sync.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@DiscriminatorValue("EXTERNAL")
public class ExternalCalendar extends Calendar {

    private String url;

    @Lob
    @Column(name = "ical_data")
    private String icalData;

    private Date lastSync;

    public ExternalCalendar(Long id) {
        super(id);
    }
}
