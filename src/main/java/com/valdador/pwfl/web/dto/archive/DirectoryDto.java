/*
 * A directory's id and name, set once through the all-arguments constructor.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DirectoryDto {

    private Long id;
    private String directoryName;
}
