package com.valdador.pwfl.distinction;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A variable of a view with how its values are told apart: by type, format, colour and background
 * colour.
 */
@Getter
@AllArgsConstructor
public class VariableDistinguishTable {

    private final String viewId;
    private final String variableId;
    private final String variableName;
    private final String variableType;
    private final String variableFormat;
    private final String variableColor;
    private final String variableBackgroundColor;
    private final String distinguishId;
}
