/*
 * Exposes an ExpirationType constant by name; from copies value.name() into the single field.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.ExpirationType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ExpirationTypeDto {

    private String name;

    public static ExpirationTypeDto from(ExpirationType value) {
        return new ExpirationTypeDto(value.name());
    }
}
