package com.valdador.pwfl.distinction.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a variable's values are told apart in search results, encoded in Base64.
 */
@Data
@NoArgsConstructor
public class DistinctionBase64 {

    private String variableId;
    private String distinction;
}
