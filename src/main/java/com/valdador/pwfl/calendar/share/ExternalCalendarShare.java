package com.valdador.pwfl.calendar.share;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A share of a external calendar.
 */
@Entity
@Table(name = "pm_external_calendar_share")
public class ExternalCalendarShare extends CalendarShare {
}
