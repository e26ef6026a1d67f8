package com.valdador.pwfl.web.dto.calendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A calendar as the API shows it; each kind adds its own fields.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public abstract class CalendarDto {

    private Long id;
    private String name;
    private String color;
    private String owner;
}
