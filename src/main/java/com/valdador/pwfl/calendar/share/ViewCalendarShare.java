package com.valdador.pwfl.calendar.share;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A share of a view calendar.
 */
@Entity
@Table(name = "pm_view_calendar_share")
public class ViewCalendarShare extends CalendarShare {
}
