package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A titled table to export.
 */
@Getter
@Builder
public class ExportModel {

    private String title;
    private List<ExportColumn> columns;
}
