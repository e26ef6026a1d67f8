package com.valdador.pwfl.calendar.share;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A share of a process calendar.
 */
@Entity
@Table(name = "pm_process_calendar_share")
public class ProcessCalendarShare extends CalendarShare {
}
