package com.valdador.pwfl.web.dto.administration.structure.position;

import lombok.Data;

/**
 * A position in the organisation's structure.
 */
@Data
public class PositionDto {

    private Long id;
    private String name;
}
