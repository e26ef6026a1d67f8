package com.valdador.pwfl.calendar;

import com.valdador.pwfl.i18n.MessageHelper;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The calendar, event, invitation or share asked for does not exist or is not the user's.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class CalendarNotFoundException extends RuntimeException {

    public CalendarNotFoundException(String what, Object id) {
        super(MessageHelper.getMessage("Nie_znaleziono_w_kalendarzu", what, id));
    }
}
