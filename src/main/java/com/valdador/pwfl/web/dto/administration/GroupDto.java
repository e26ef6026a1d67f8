/*
 * A group reduced to its id and name, with accessors from Lombok.
 */
package com.valdador.pwfl.web.dto.administration;

import lombok.Data;

@Data
public class GroupDto {

    private Long id;
    private String name;
}
