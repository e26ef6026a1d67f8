/*
 * Exposes a CipherAlgorithm constant by name; from copies value.name(), the constant's declared
 * identifier.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CipherAlgorithmDto {

    private String name;

    public static CipherAlgorithmDto from(CipherAlgorithm value) {
        return new CipherAlgorithmDto(value.name());
    }
}
