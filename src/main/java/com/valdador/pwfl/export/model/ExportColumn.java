package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A column of an export: its name and its values, a row each.
 */
@Getter
@AllArgsConstructor
public class ExportColumn {

    private String name;
    private List<String> values;
}
